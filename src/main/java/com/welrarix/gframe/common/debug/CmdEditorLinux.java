/*
 * Provides a terminal line editor that reads single key codes from a native library through JNA
 * and echoes each edit with ANSI escape sequences. getKey turns raw bytes into Key values, folding
 * an ESC '[' x sequence into one arrow key. readLine keeps a StringBuilder and a cursor index in
 * step with the screen, cycles through the inherited hisCmds list on Up and Down, and hands the
 * finished line to processHistory. A shutdown hook calls the native resetCrt when the JVM exits.
 */
package com.welrarix.gframe.common.debug;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class CmdEditorLinux extends CmdEditorDef {
	public CmdEditorLinux(){		
		// Each instance registers its own hook.
		Runtime.getRuntime().addShutdownHook(new ExitHandler());
	}
	
	public String readLine() {
		int cursorPos = 0;
		int hisPos = 0;
		StringBuilder sb = new StringBuilder();
		Key ch;
		while (true) {
			ch = getKey();
			if (ch.getCtrlType() == Key.Enter) {
				System.out.printf("\n");
				break;
			} else {
				Key key = ch;
				switch (key.getCtrlType()) {
				case Key.NormChar:
					if (cursorPos < sb.length())
						System.out.printf("\033[1@%c", key.getChar()); // 插入在中间
																		// 光标之后的字符右移
					else
						System.out.printf("%c", key.getChar()); // 输入在末尾
					sb.insert(cursorPos, key.getChar());
					cursorPos++;
					break;
				case Key.BackSpace:
					if (cursorPos > 0) {
						System.out.printf("\033[1D\033[1P"); // 光标左移 光标后的字符左移
																// 一个字符填充此位
						sb.deleteCharAt(cursorPos - 1);
						--cursorPos;
					}
					break;
				case Key.ArrowUp:
					// hisPos starts at 0 on every call, so the first Up shows the newest entry.
					// With three entries, Up shows index 2, then 1, then 0, then wraps to 2, while
					// a first Down shows index 1.
					if (hisCmds.size() > 0) {
						if (hisPos > 0)
							hisPos--;
						else
							hisPos = hisCmds.size() - 1;

						String hisCmd = hisCmds.get(hisPos);
						// Moves left cursorPos columns to the start of the input and erases to the
						// end of the line before printing the entry. The buffer and cursor are
						// then replaced to match what is on screen.
						for (int i = 0; i < cursorPos; i++)
							System.out.printf("\033[1D");
						System.out.printf("\033[K%s", hisCmd);
						cursorPos = hisCmd.length();
						sb = new StringBuilder(hisCmd);
					}
					break;
				case Key.ArrowDown:
					if (hisCmds.size() > 0) {
						if (hisPos < hisCmds.size() - 1)
							hisPos++;
						else
							hisPos = 0;

						String hisCmd = hisCmds.get(hisPos);
						for (int i = 0; i < cursorPos; i++)
							System.out.printf("\033[1D");
						System.out.printf("\033[K%s", hisCmd);
						cursorPos = hisCmd.length();
						sb = new StringBuilder(hisCmd);
					}
					break;
				case Key.ArrowRight:
					if (cursorPos < sb.length()) {
						System.out.printf("\033[1C");
						cursorPos++;
					}
					break;
				case Key.ArrowLeft:
					if (cursorPos > 0) {
						System.out.printf("\033[1D");
						cursorPos--;
					}
					break;
				// The cursor index stays put because the following text shifts into its place.
				case Key.Delete:
					if (cursorPos < sb.length()) {
						System.out.printf("\033[1P"); 	// 光标后的字符左移一位填充此位
						sb.deleteCharAt(cursorPos);
					}
					break;
				}
			}
		}
		// Routing the line through processHistory lets "!!" and "!n" work here too, and records
		// the line in history.
		return processHistory(sb.toString());
	}
	
	/**
	 * Returns Key(0, c) for an ordinary byte and Key(b, ' ') for 8, 10 and 127. For ESC '[' x,
	 * where '[' arrives within 10 ms of the ESC, it returns Key(x, ' '), so ESC [ A gives ctrlType
	 * 65, ArrowUp. An ESC followed by anything else yields that byte as a plain char, and a
	 * repeated ESC restarts the timer. A -1 from getch ends the loop and returns a plain space.
	 */
	private Key getKey (){
		boolean lastEsc = false;
        boolean lastArrow = false;
        int asc;
        long escTime = 0;
		while(true) {
			asc = CLibrary.Instance.getch(); 
			if(asc==-1) break;
			if(lastArrow){
            	lastEsc = false;
            	lastArrow = false;
            	return new Key(asc, ' ');
            } 
            if(lastEsc){
            	if(System.currentTimeMillis() - escTime < 10 && asc==91){
            		lastArrow = true;
            		continue;
            	} else if(asc == 27){ // loop as multi esc 
            		escTime = System.currentTimeMillis();
            		continue;
            	} else {
            		lastEsc = false;
            		return new Key(0, (char)asc);
            	}
            } else{
            	if(asc == 27){
            		lastEsc = true;
            		escTime = System.currentTimeMillis();
            		continue;
            	} else if(asc == 127 || asc == 8 || asc == 10){
            		// big or small backspace
            		// enter
            		return new Key(asc, ' ');
            	} else {
            		return new Key(0, (char)asc);
            	}
            }
		}
		return new Key(0, ' ');
	}
	

	
	private interface CLibrary extends Library {
		CLibrary Instance = (CLibrary) Native.load("/com/welrarix/gframe/common/debug/libkblinux.so", CLibrary.class);
		
		int getch();
		void resetCrt();
	}
	
	/**
	 * ctrlType is 0 for a printable char and otherwise holds the raw code matched by readLine's
	 * switch; codes matching no case are ignored there.
	 */
	private class Key{
		public static final int NormChar = 0;
		public static final int Enter = 10;
		public static final int ArrowUp = 65;
		public static final int ArrowDown = 66;
		public static final int ArrowRight = 67;
		public static final int ArrowLeft = 68;
		public static final int BackSpace = 8;
		public static final int Delete = 127;
		
		private int ctrlType;
		private char ch;
		
		public Key(int type, char ch){
			this.ctrlType = type;
			this.ch = ch;
		}
		
		public int getCtrlType() {
			return ctrlType;
		}
		
		public char getChar() {
			return ch;
		}
	}
	
    private static class ExitHandler extends Thread{
    	public ExitHandler(){
    		super("Exit Handler");
    	}
    	
		public void run() {
			CLibrary.Instance.resetCrt();
		}   	
    }
}
