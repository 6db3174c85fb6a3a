/*
 * Plays animations stored in a SpriteData. A group is a list of (frame, duration) entries. A frame
 * in seqs is a list of four-value parts: flags, module index, x offset and y offset. A module in
 * table spans five shorts, and its indices 1 to 4 give the source rectangle. state holds the
 * current frame, animation, entry index and the ticks spent on that entry.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {
	private static int P_FLIP_H=0x1;
	private static int P_FLIP_V=0x2;
	private static int P_TRANSFORM=0x4;
	public boolean paused;
	public SpriteData sprites;
	private int[] state = new int[4];
	private int pendingFrame=-1;
	private int loopFrame=state[0];

	public SpriteAnimator(SpriteData sp){
		sprites =sp;
	}

	private void drawFrame(Graphics g, Image img, int x, int y, int seq,
			boolean isMirrorX,boolean isMirrorY) {
		short [] parts=sprites.seqs[seq];
		int p=0;
		
		for(int i=0;i<parts.length;i+=4){
			p=parts[i+1]*5;
			
			int attrFlip=parts[i]&0xff;

			
			short sx=sprites.table[p+1];
			short sy=sprites.table[p+2];
			short width=sprites.table[p+3];
			short height=sprites.table[p+4];
			
			boolean flipX=false;
			boolean flipY=false;
			boolean transform=false;
			
			 flipX=(isMirrorX^(attrFlip & P_FLIP_H)!=0);
			 flipY=(isMirrorY^(attrFlip & P_FLIP_V)!=0);
			 transform = ((attrFlip & P_TRANSFORM)!= 0);
			
			int dx=isMirrorX?
					(x-parts[i+2]):
					(x+parts[i+2]);
			
			int dy=isMirrorY?
					(y-parts[i+3]):
					(y+parts[i+3]);
			int dw=transform?height:width;
			int dh=transform?width:height;
			
			 // Rotated parts swap width and height. A part drawn mirrored or rotated is moved back
			 // by its drawn width or height so it covers the same place.
			 int tx = dx - (flipX^transform ? dw: 0);
			 int ty = dy - (flipY?dh:0);
			
			// Flags map to Sprite transform constants: flipX alone gives 2 (TRANS_MIRROR), flipY
			// alone 1, and both 3. With transform set and no flip the result is 5 (TRANS_ROT90).
			int trans;
			if(transform){
				  trans = (flipX ? 0 : 1) + (flipY ? 2 : 0);
				  trans+=4;
			}else{
				  trans = (flipX ? 2 : 0);
				  trans+= (flipY ? 1 : 0);

			}
				

			g.drawRegion(img, sx, sy, width, height, trans, tx, ty, 0);
			
			
		}
		
	}
	
	/**
	 * Frames advance only when hold is false and no pending frame is set; paused stops drawing but
	 * not advancing.
	 */
	public final void render(Graphics g, Image img, int x, int y, boolean hold, boolean f) {
		if (!paused)
			drawFrame(g,img, x, y, pendingFrame!=-1? pendingFrame: state[0],false,false);
		if (!hold&&pendingFrame==-1)
			advance();
	}
	

	public final int getAnim() {
		return state[1];
	}
	

	public final void setAnim(int i) {
		changeAnim(i, -1, true);
	}
	
	private void changeAnim(int i ,int loopframe,boolean force) {
		// Unless forced, choosing the current animation again keeps its progress.
		if (force|i!=state[1]) {
			state[1] = i;
			state[3]= state[2] =0;
			state[0]=frameOf(state[1],state[2]);
			pendingFrame=-1;
			loopFrame=loopframe;
		}
	}

	private int frameOf(int group,int frame) {
		return sprites.groups[group][frame<<1]&0xff;
	}
	

	  private boolean advance() {
		  boolean looped = false;

		  state[3]++;

		  // Stays on an entry until its duration in ticks is reached; a duration of 3 moves on at
		  // the third call.
		  if (state[3]< sprites.groups[state[1]][(state[2] << 1) + 1])
		    return looped;

		  state[2]++;


		  if (state[2] > sprites.groupSize[state[1]] - 1) {
			  // Past the last entry it wraps to loopFrame, or to 0 when loopFrame is -1, and
			  // reports the wrap. render ignores that result.
			  state[2] = loopFrame!= -1 ? loopFrame: 0;
		    looped = true;
		  }
		  state[0]= frameOf(state[1], state[2]);

		  state[3]=0;

		  return looped;
		}
	

}
