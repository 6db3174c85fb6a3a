/*
 * Reads a binary sprite definition from a resource into the arrays that SpriteAnimator uses. A
 * nine-value header of counts and width codes comes first. Then follow the strings, the module
 * table of five values per module, the frames with their parts and optional offsets, and the
 * animation groups with optional flip values. Each width code picks byte, short or int for later
 * reads through readValue. On any exception loading stops, the path is printed, and the partly
 * filled object is returned instead of null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteData {
	public String [] strings;
	public short [] table;
	public short [][] seqs;
	public short [][] groups;
	public short [][] offsetsX;
	public short [][] offsetsY;
	public byte [] groupSize;
	public byte[]flipFlags;
	
	public static SpriteData load(String path) {
	    SpriteData s = null;
	    DataInputStream stream = null;
	    try {
	    	 s=new SpriteData();
		      stream = new DataInputStream(SpriteData.class
		          .getResourceAsStream(path));
		      
		      // Header counts are read unsigned: the string count as a byte, and the module, frame
		      // and group counts as shorts. The other header values are width codes for later
		      // fields.
		      int stringCount=readValue(stream, 0, true);
		      int tableFormat=readValue(stream, 0, true);
		      int modulesCount=readValue(stream, 1, true);
		      int offsetFormat=readValue(stream, 0, true);
		      int seqsCount=readValue(stream, 1, true);
		      int sequenceFormat=readValue(stream, 0, true);
		      int groupsFormat=readValue(stream, 0, true);
		      int groupsCount=readValue(stream, 1, true);
		      int flipFormat=readValue(stream, 0, true);
		 
		      
		      s.strings=new String[stringCount];
		      for(int i=0;i<stringCount;i++){
		    	  s.strings[i]=stream.readUTF();
		      }
		      s.table=new short[modulesCount*5];
		      for(int i=0;i<modulesCount*5;i++){
		    	  s.table[i]=(short) readValue(stream, tableFormat, true);		    	  
		      }
		      s.seqs=new short[seqsCount][];
		      s.offsetsX=new short[seqsCount][];
		      s.offsetsY=new short[seqsCount][];
		      for(int i=0;i<seqsCount;i++){
		    	  // One flag byte per frame. A nonzero high nibble means four x offsets follow,
		    	  // and a nonzero low nibble means four y offsets follow; 0x10 reads only x
		    	  // offsets. Offsets not read stay zero.
		    	  int offsetFlag=readValue(stream, 0, false);
		    	  s.offsetsX[i]=new short[4];
		    	  s.offsetsY[i]=new short[4];
		    	  
		    	  int trans_offsets=(offsetFlag>>4)&0xff;
		    	  if(trans_offsets>0){
		    		  for(int k=0;k<4;k++){
		    			  s.offsetsX[i][k]=(short) readValue(stream, offsetFormat, false); 	    			  
		    		  }
		    	  }
		    	  
		    	  trans_offsets=(offsetFlag&0x0f);
		    	  if(trans_offsets>0){
		    		  for(int k=0;k<4;k++){
		    			  s.offsetsY[i][k]=(short) readValue(stream, offsetFormat, false); 	    			  
		    		  }
		    	  }
		    	  
		    	  // Part count is an unsigned short, followed by four values per part.
		    	  int sequenceCount=readValue(stream, 1, true);
		    	  s.seqs[i]=new short[sequenceCount*4];
		    	  for(int k=0;k<sequenceCount*4;k++){
		    		  // The first short of each four-value part is an unsigned byte of flags; the
		    		  // other three use the sequenceFormat width, signed.
		    		  if(k%4==0){
		    			  s.seqs[i][k]=(short) readValue(stream, 0, true);		    			  
		    		  }else{
		    			  s.seqs[i][k]=(short) readValue(stream, sequenceFormat, false);		    			  
		    		  }  	    			  
		    	  }
		      }
		      
		      s.groups=new short[groupsCount][];
		      s.groupSize=new byte[groupsCount];
		      s.flipFlags=new byte[groupsCount*4];
		      for(int i=0;i<groupsCount;i++){
		    	  // The entry count is read as a signed short, but groupSize keeps only its low
		    	  // byte.
		    	  int groupsizes=readValue(stream, 1, false);
		    	  s.groupSize[i]=(byte)groupsizes;
		    	  s.groups[i]=new short[groupsizes*2];
		    	  for(int k=0;k<groupsizes;k++){
		    		  // Each entry is a frame index in the groups width, followed by a signed byte
		    		  // duration.
		    		  s.groups[i][k*2]=(short) readValue(stream, groupsFormat, false);
		    		  s.groups[i][k*2+1]=(short) readValue(stream, 0, false);
		    	  }
		    	  
		    	  // A nonzero byte means four flip values follow for this group; otherwise its
		    	  // four slots stay zero.
		    	  if(readValue(stream, 0, false)!=0){
		    		  for(int k=0;k<4;k++){
		    			  s.flipFlags[i*4+k] = (byte) readValue(stream, flipFormat, false);
		    		  }
		    	  }
		      }
		      
		    System.gc();
		  } catch (Exception ioexception) {
		    System.out.println("IOException " + path);
		  } finally {
		    try {
		      if (stream != null) stream.close();
		    } catch (Exception e) {
		    }
		  }
		  return s;
	}
	
	/**
	 * Flag 0 reads a byte, 1 a short, anything else an int. unsigned applies to bytes and
	 * shorts, so 0xFF reads as 255 with unsigned and -1 without.
	 */
	private static int readValue(DataInputStream is, int flag,
			boolean unsigned) throws IOException {
			if (flag==0) {
			if (unsigned)
			return is.readUnsignedByte();
			return is.readByte();
			} else if (flag==1) {
			if (unsigned)
			return is.readUnsignedShort();
			return is.readShort();
			}
			return is.readInt();
	}

	
}
