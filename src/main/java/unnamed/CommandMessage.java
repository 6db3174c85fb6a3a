/*
 * Holds the decoded form of one script command, plus text helpers that produce such commands.
 * parseCommand reads element 0 of a Vector of strings as a marker that sets type: notice (0),
 * question (1), gallery picture (2) or background (3). It stores the other fields and sets
 * QuizScreen.showOptions true only for questions. Questions take their title, answer and three
 * choices from a page in GameManager's questionPages. readLines and splitPipes turn a text
 * resource into lines and pipe-separated fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/*
* * 公告：说话角色、角色动画、公告文字
* # 唤起题目：对应的行ID
* + 画廊图片编号、标题及说明
* - 背景图片编号
*/	
public final class CommandMessage {
	 public int type=0;
	 public String speaker="";
	 public int animation=0;
	 public String noticeMsg = "";
	 
	 public int showId=0;
	 public String showTitle="";
	 public String showAnswer ="";
	 public String [] showChoices=new String[3];
	 
	 public int pictureNum=0;
	 public String pictureLabel = "";
	 public String pictureDetail = "";
	 
	 public int backgroundNum=0;
	 
	 public final void handle(Vector command){
		 parseCommand(command);
	 }

	 public final void parseCommand(Vector rawData) {
		 String type=(String) rawData.elementAt(0);
		 if(type.equals("*")){
			 this.type=0;
		 QuizScreen.showOptions=false;
		 	this.speaker=(String)rawData.elementAt(1);
		 // An empty animation field maps to -1 instead of reaching parseInt.
		 if(((String)rawData.elementAt(2)).equals("")){
			 this.animation=-1;
		 }else{
		 	this.animation=Integer.parseInt((String)rawData.elementAt(2));
		 }
		 // Two fixed notice texts also change gallery state: one unlocks the gallery and the other
		 // raises galleryLimit by one. The notice text is stored in every case.
		 if(((String)rawData.elementAt(3)).equals("【亚运画廊】已经开启。"))
			 GameManager.getInstance().galleryUnlocked = true;
		 else if(((String)rawData.elementAt(3)).equals("【亚运画廊】内的图片已更新。"))
			 GameManager.getInstance().galleryLimit++;
		 	 this.noticeMsg=(String)rawData.elementAt(3);
		 }else if(type.equals("#")){
			 this.type=1;
			 QuizScreen.showOptions=true;
			 this.showId=Integer.parseInt((String)rawData.elementAt(1));
			 // showId counts from 1, questionPages from 0.
			 applyPage(GameManager.getInstance().questionPages[this.showId-1]);
		 }else if(type.equals("+")){
			 this.type=2;
			 QuizScreen.showOptions=false;
			 this.pictureNum=Integer.parseInt((String)rawData.elementAt(1));
			 this.pictureLabel=(String)rawData.elementAt(2);
			 this.pictureDetail=(String)rawData.elementAt(3);
		 }else if(type.equals("-")){
			 this.type=3;
			 QuizScreen.showOptions=false;
			 this.backgroundNum=Integer.parseInt((String)rawData.elementAt(1));
		 }
		}
	 
	 
	 private void applyPage(Vector rawData) {
		 for (int i=0;i<rawData.size();i++)
		 System.out.println("cccccccc="+rawData.elementAt(i));
		 
		 // The page is applied only when its first field matches showId as text; otherwise title,
		 // answer and choices keep their earlier values. A matching page needs at least six
		 // fields, indices 0 to 5.
		 if (!((String)rawData.elementAt(0)).equals(String.valueOf(this.showId)))
		 return;
		 
		 this.showTitle = ((String)rawData.elementAt(1));
		 this.showAnswer = ((String)rawData.elementAt(2));
		 
		 for(int i=0;i<showChoices.length;i++)
			 showChoices[i] = (String)rawData.elementAt(i+3);
	}
	 
	 public final void applyPageById(Vector rawData,int id)
	 {
		 for (int i=0;i<rawData.size();i++)
		 System.out.println("cccccccc="+rawData.elementAt(i));
		 
		 // Works like applyPage but matches the id argument instead of showId, so a caller can
		 // load any page directly.
		 if (!((String)rawData.elementAt(0)).equals(String.valueOf(id)))
		 return;
		 
		 this.showTitle = ((String)rawData.elementAt(1));
		 this.showAnswer = ((String)rawData.elementAt(2));
		 
		 for(int i=0;i<showChoices.length;i++)
			 showChoices[i] = (String)rawData.elementAt(i+3);
	 }


	/**
	 * Maps an answer letter to a choice index; anything other than B or C, including lowercase
	 * letters, gives 0.
	 */
	public static int choiceIndex(String s) {
		  if (s.equals("A"))
		    return 0;
		  if (s.equals("B"))
		    return 1;
		  if (s.equals("C"))
		    return 2;
		  return 0;
	}
	

	public static String[] readLines(String filepath) {
		  StringBuffer buffer = new StringBuffer();
		  Vector lines = new Vector();
		  DataInputStream stream = null;
		  try {
		    int ch;
		    stream = new DataInputStream(CommandMessage.class
		        .getResourceAsStream(filepath));

		    // Skips the first two bytes, then reads 16-bit big-endian chars with readChar. A char
		    // is never -1, so the loop ends when EOFException is thrown and caught.
		    stream.skip(2L); 
		    while ((ch = stream.readChar()) != -1) {
		      if (ch == '\n') {
		        // Drops the character before each newline, so a line ending in \r\n is stored
		        // without the \r.
		        buffer.deleteCharAt(buffer.length() - 1); 
		        lines.addElement(buffer.toString());
		        buffer.delete(0, buffer.length());
		      } else {
		        buffer.append((char) ch);
		      }
		    }
		  } catch (EOFException eofexception) {
		  } catch (IOException ioexception) {
		  } finally {
		    try {
		      if (stream != null) stream.close();
		    } catch (IOException e) {
		    }
		  }
		 
		  // Text after the last newline still becomes a final line.
		  if (buffer.length() > 0) {
		    lines.addElement(buffer.toString());
		  }

		  String[] lineTab = new String[lines.size()];
		  lines.copyInto(lineTab);
		  return lineTab;
	}
	
	/**
	 * Every pipe ends a field and the remainder is always added. For example, a||b gives a, an
	 * empty field and b, and an empty input gives one empty field.
	 */
	public static String[] splitPipes(String input) {
		  StringBuffer buffer = new StringBuffer(input);
		  StringBuffer field = new StringBuffer();
		  Vector fields = new Vector();
		 
		  for (int i = 0; i < buffer.length(); i++) {
		    char letter = buffer.charAt(i);
		    if (letter == '|') {
		      fields.addElement(field.toString());
		      // Deleting up to the capacity clears the field, because StringBuffer.delete clamps
		      // the end to the length.
		      field.delete(0, field.capacity());
		    } else {
		      field.append(letter);
		    }
		  }

		  fields.addElement(field.toString());

		  String[] result = new String[fields.size()];
		  for (int i = 0; i < fields.size(); i++)
		    result[i] = (String) fields.elementAt(i);
		  return result;
	}

}
