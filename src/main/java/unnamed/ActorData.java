package unnamed;

/** The raw record an actor was built from; nothing reads it. */
public final class ActorData {
}
