/*
 * Plays frame-based sprite animations whose layout comes from an AnimData that AssetManager
 * supplies for the given path. Each key (an index into keyIndices and keyValues) has its own frame
 * offset in frameIndex and a drawn flag in frameDone. draw renders the key's current frame as a
 * set of image regions. advance moves a key forward only after draw has flagged it. Lookups chain
 * keyIndices → framePoses → partStarts/partCounts → parts → frameValues → images, and release must
 * come last because it clears the data the other methods read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {

    // ==================== 构造函数 ====================
    
    // 从assets中加载动画数据
    public AnimationPlayer(String aniPath, String imagePath) {
    	path = aniPath;
        data = AssetManager.acquire(aniPath, imagePath);

        // One slot per key; frameDone starts false, so advance leaves a key in place until it is
        // first drawn.
        frameIndex = new int[data.keyIndices.length];
        frameDone = new boolean[frameIndex.length];
    }

    // 释放动画资源。
    public final void release() {
        AssetManager.release(path);
        data = null;
        path = null;
    }

    // 开启包围盒绘制（参数未使用）
    public final void enableBounds(boolean enabled) {
        showBounds = true;
    }


    // ==================== 动画绘制 ====================

    // 绘制动画
    public final void draw(Graphics g, int keyFrame, int x, int y, boolean mirror) {
    	// 检查关键帧有效性
        if (keyFrame < 0 || keyFrame > data.keyValues.length) {
        	GameLoop.getInstance();
        	new StringBuffer("不存在的动画档：").append(keyFrame).toString();
            return;
        }
        
        // 获取当前实际帧索引
        if (keyFrame >= data.keyIndices.length) {
            return;
        }

        // keyIndices gives where the key's frame list starts in framePoses, and the offset picks
        // the pose; & 0xFF keeps the low eight bits so the frame is 0 to 255. E.g.
        // keyIndices[k]=10 with frameIndex[k]=2 reads framePoses[12].
        int actualFrame = data.framePoses[data.keyIndices[keyFrame] + frameIndex[keyFrame]] & 0xFF;
        
        // 绘制帧中的每个部件
        for (byte i = 0; i < data.partCounts[actualFrame]; i++) {
            // Each part takes three entries in parts: x offset, y offset and a frame-data
            // number. That number times 6 indexes frameValues, which holds image index, region x,
            // y, width, height and transform.
            int rectIndex = data.partStarts[actualFrame] + i;
            int drawX, drawY;
            
            // 根据镜像标志调整坐标
            if (mirror) {
                drawX = -data.parts[rectIndex * 3] + x;
                drawY = data.parts[rectIndex * 3 + 1] + y;
            } else {
                drawX = data.parts[rectIndex * 3] + x;
                drawY = data.parts[rectIndex * 3 + 1] + y;
            }
            
            // 计算图像帧索引
            int frameDataIndex = data.parts[rectIndex * 3 + 2] * 6;
            // 绘制图像区域
            int transform, anchor;
            if (mirror) {
                // XOR with 2 toggles the TRANS_MIRROR bit of the MIDP transform: 0 becomes 2, and
                // 3 (TRANS_ROT180) becomes 1 (TRANS_MIRROR_ROT180). Anchor 24 is TOP|RIGHT, so the
                // flipped region ends at the negated x offset instead of starting there as with
                // TOP|LEFT (20).
                transform = data.frameValues[frameDataIndex + 5] ^ 2;
                anchor = 24;
            } else {
                transform = data.frameValues[frameDataIndex + 5];
                anchor = 20;
            }
            
            g.drawRegion(data.images[data.frameValues[frameDataIndex]], 
                        data.frameValues[frameDataIndex + 1], 
                        data.frameValues[frameDataIndex + 2], 
                        data.frameValues[frameDataIndex + 3], 
                        data.frameValues[frameDataIndex + 4],
                        transform, 
                        drawX, drawY, 
                        anchor);
        }
        
        // 绘制包围盒（如果启用）
        if (showBounds) {
            drawBounds(g, actualFrame, x, y);
        }
        
        // 标记帧已使用
        frameDone[keyFrame] = true;
    }
    
    // ==================== 帧控制 ====================

    // 动画帧推进到下一帧
    public final int advance(int keyFrame) {
        // 只有当帧已使用时才前进
        if (frameDone[keyFrame]) {
            // frameDone is cleared only on a wrap or by setFrame, so once a key has been drawn,
            // further advance calls keep stepping. With keyValues[k]=3 the offsets run 0, 1, 2;
            // then 3 wraps to 0 and clears the flag, pausing the key until its next draw.
            frameIndex[keyFrame]++;
            if (frameIndex[keyFrame] >= data.keyValues[keyFrame]) {
                frameIndex[keyFrame] = 0;
                frameDone[keyFrame] = false;
            }
        }
        return frameIndex[keyFrame];
    }
    
    // 设置指定关键帧的当前帧
    public final void setFrame(int keyFrame, int frame) {
        if (frameIndex[keyFrame] >= data.keyValues[keyFrame]) {
            frameIndex[keyFrame] = 0;
        }
        // The frame is stored unchecked, and frameDone is cleared so the next advance keeps this
        // frame until it has been drawn.
        frameIndex[keyFrame] = frame;
        frameDone[keyFrame] = false;
    }
    
    // 获取指定关键帧的当前帧
    public final int getFrame(int keyFrame) {
        return frameIndex[keyFrame];
    }
    
    // 检查指定关键帧是否达到最后一帧
    public final boolean isLastFrame(int keyFrame) {
        return frameIndex[keyFrame] == data.keyValues[keyFrame] - 1;
    }
    
    // 返回第 0 个关键帧的最后一帧号
    public final int getLastFrame(int keyFrame) {
        return data.keyValues[0] - 1;
    }

    // ==================== 私有方法 ====================
    
    // 绘制帧中每个矩形的包围盒
    private void drawBounds(Graphics g, int frame, int x, int y) {
        g.setColor(0xFF00); // 绿色
        
        // boxes holds 5 values per box, and the first four are x, y, width and height.
        byte rectCount = data.boxCounts[frame];
        // boxOffsets gives the frame's first entry in boxes; each pass steps 5 entries to the next
        // box.
        int rectIndex = data.boxOffsets[frame];
        
        for (int i = 0; i < rectCount; i++) {
            // 绘制包围盒矩形
            g.drawRect(data.boxes[rectIndex] + x, 
                      data.boxes[rectIndex + 1] + y,
                      data.boxes[rectIndex + 2],
                      data.boxes[rectIndex + 3]);
            
            rectIndex += 5;
        }
    }
    
    // ==================== 成员变量 ====================
    private AnimData data;            // 动画数据
    private boolean[] frameDone;     // 帧完成状态
    private int[] frameIndex;              // 当前帧索引
    private boolean showBounds;            // 是否显示包围盒
    private String path;
}
