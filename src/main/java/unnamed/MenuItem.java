/*
 * Holds one item's stats and text, copied from a StringTable by readFrom: name and description
 * come from string slots 0 and 6, and the four numeric stats from index slots 1 to 4.
 */
package unnamed;

public final class MenuItem {
    public int id;
    
    public String name;
    
    public int attackValue;
    
    public int defenseValue;
    
    public int speedValue;
    
    public int luckValue;
    
    public String description;
    
    /**
     * -1 until set
     */
    public int level = -1;
    
    
    public final void readFrom(StringTable data) {
        name = data.getString(0);
        
        attackValue = data.indices[1];
        
        defenseValue = data.indices[2];
        
        speedValue = data.indices[3];
        
        luckValue = data.indices[4];
        
        description = data.getString(6);
    }
}
