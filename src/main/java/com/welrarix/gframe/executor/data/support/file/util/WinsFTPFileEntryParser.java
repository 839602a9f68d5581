/*
 * Parses directory-listing lines such as the sample in main into Commons Net FTPFile objects.
 * parseFTPEntry calls parserEntry, whose regex splits a line into date-time, AM/PM marker, a
 * "<DIR>" or size token, and name. It then converts the date with sdf, adds twelve hours for PM
 * and sets the file type. A line that doesn't match yields null. preParse and readNextEntry pass
 * lines through unchanged, so each text line is one entry.
 */
package com.welrarix.gframe.executor.data.support.file.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;

public class WinsFTPFileEntryParser implements FTPFileEntryParser {
    /**
     * Group 4 stops at the first space, so only the first word of a name with spaces is captured.
     */
    private String entryRegex = "([0-9]{2}-[0-9]{2}-[0-9]{2}  [0-9]{2}:[0-9]{2})([a-zA-Z]{2})[ ]+([^ ]+)[ ]+([^ ]+)";
    /**
     * The two spaces match the gap between date and time in the listing. yy is a two-digit year.
     */
    private String dateFormat = "MM-dd-yy  HH:mm";
    private String pm = "PM";
    private Pattern pattern = null;
    private String dir = "<DIR>";
    private SimpleDateFormat sdf = null;
    
    public WinsFTPFileEntryParser(){
        pattern = Pattern.compile(entryRegex);
        sdf = new SimpleDateFormat(dateFormat);
    }
    
    public static void main(String[] args){
    	WinsFTPFileEntryParser parser = new WinsFTPFileEntryParser();
    	// Splits into "02-21-17  10:31", "AM", "<DIR>" and "Backup".
    	String entry = "02-21-17  10:31AM       <DIR>          Backup";
    	String[] datas = parser.parserEntry(entry);
    	for(String data : datas){
    		System.out.println(data);
    	}
    }
    
    public List<String> preParse(List<String> original) { 
        return original;
    }

    public FTPFile parseFTPEntry(String entry) {
    	FTPFile ftpFile = null;
    	String[] fileDatas = parserEntry(entry);
    	// If the regex found no match, all four values are null, so the check on dataStr returns
    	// null for lines this format doesn't describe.
    	String dataStr = fileDatas[0];
    	String apm = fileDatas[1];
    	String dirFileMark = fileDatas[2];
    	String filename = fileDatas[3];
    	if(dataStr != null){
    		ftpFile = new FTPFile();
    		ftpFile.setRawListing(entry);
    		Date mtime = null;
			try {
				mtime = sdf.parse(dataStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
    		Calendar cal = Calendar.getInstance();
    		cal.setTime(mtime);
    		// the listing uses a 12-hour clock with an AM/PM suffix
    		if(apm.equalsIgnoreCase(pm)){
    			cal.add(Calendar.HOUR_OF_DAY, 12);
    		}
    		ftpFile.setTimestamp(cal);
    		// Any token other than "<DIR>", such as a byte count, marks a plain file.
    		if(isDir(dirFileMark)){
    			ftpFile.setType(FTPFile.DIRECTORY_TYPE);
    		}else{
    			ftpFile.setType(FTPFile.FILE_TYPE);
    		}
    		ftpFile.setName(filename);
    		
    	}
        return ftpFile;
    }
    
    private String[] parserEntry(String entry){
    	// Fixed at four slots so callers can index fields even when the match fails.
    	String[] groupValue = new String[4];
    	Matcher matcher = pattern.matcher(entry);
		if (matcher.find())  {
			groupValue[0] = matcher.group(1);
			groupValue[1] = matcher.group(2);
			groupValue[2] = matcher.group(3);
			groupValue[3] = matcher.group(4);
		}
        return groupValue;
    }
    
    private boolean isDir(String value) {
    	if(value != null){
    		return value.equalsIgnoreCase(dir);
    	}
    	return false;
    }

    public String readNextEntry(BufferedReader bufR) throws IOException {
		String line = bufR.readLine();
    	return line;
    }
}
