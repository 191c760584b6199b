package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the SMS billing service that sells purchases and activates the game. No billing
 * service is reachable here, so it never takes a payment: it shows a notice, and the left or right
 * soft key closes it and reports the purchase as failed to the runner.
 */
public final class SmsPlayer {
    private final int width;
    private final int height;
    private final int okMask;
    private final int cancelMask;
    private final MiniGameRunner listener;

    public SmsPlayer(int width, int height, int upMask, int downMask, int okMask, int cancelMask, MiniGameRunner listener) {
        this.width = width;
        this.height = height;
        this.okMask = okMask;
        this.cancelMask = cancelMask;
        this.listener = listener;
    }

    /** Takes the billing configuration and the purchase id; nothing can be bought here. */
    public final void load(String path, int purchaseId) {
    }

    public final void pressKey(int mask) {
        if ((mask & (this.okMask | this.cancelMask)) != 0) {
            this.listener.onFail();
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(20, this.height / 2 - 30, this.width - 40, 60);
        g.setColor(0xFFFFFF);
        g.drawRect(20, this.height / 2 - 30, this.width - 40, 60);
        g.drawString("\u77ed\u4fe1\u8ba1\u8d39\u4e0d\u53ef\u7528", this.width / 2, this.height / 2 - 20, 17);
        g.drawString("\u8d2d\u4e70\u672a\u6210\u529f", this.width / 2, this.height / 2 + 2, 17);
    }
}
