package com.norvefen.globalprotect.util;

import com.norvefen.globalprotect.G;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils {

	public static String readFileText(String absPath){
		try {			
			File file=new File(absPath);
			FileInputStream in = new FileInputStream(file);
			try {
				byte[] buffer=new byte[in.available()];
				in.read(buffer);
				return new String(buffer);
			} finally {
				in.close();
			}
		}catch (FileNotFoundException e) {
			Log.DEBUG("file not exist:"+absPath);
		} catch (IOException e) {
			Log.DEBUG("failed to read from file "+absPath);
		}

		return "";
	}

    /**
	 * Read text data from file which located in application directory
	 * 
	 * @param filename
	 * @return the text read from file, return empty string if some error happen
	 */
	public static String readAppFile(String filename) {
		String text = "";
		
		try {
		    String lineSeparator = RootDetector.lineSeparator();
			StringBuilder buffer = new StringBuilder();
			FileInputStream in = new FileInputStream(G.appFileDir + "/" + filename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			try {
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
					buffer.append(lineSeparator);
				}
			} finally {
				reader.close();
				in.close();
			}
			text = buffer.toString();
		} catch (FileNotFoundException e) {
			Log.ERROR("PanApp: File not found, fileName: " + filename );
			text = "";
		} catch (IOException e) {
			Log.ERROR("PanApp: failed to read file: "+ filename + ", Error:" + e.toString() );

			text = "";
		} catch (Exception e) {
			Log.ERROR("PanApp: failed to read file "+filename+", Error:" + e.toString());
			text = "";
		}
		return text;	
	}
	
	/**
	 * Write text data to file which located in application directory
	 * 
	 * @param fileName
	 * @param text
	 * @return true if the text data write to file successfully, otherwise return false
	 */
	public static boolean writeAppFile(String fileName, String text) {
		boolean bSucc = false;
		File file;
		FileOutputStream out = null;
        if (text == null)
            text = "";
		try {
			file = new File(G.appFileDir + "/" + fileName);
			out = new FileOutputStream(file);
			out.write(text.getBytes());
            out.close();
			bSucc = true;
		}catch (FileNotFoundException e) {
			Log.ERROR("PanApp: failed to save file " + fileName + ", Error:"+ e.toString());
			bSucc = false;
		} catch (Exception e1){
			Log.ERROR("PanApp: failed to save file " + fileName+ ", Error:"+ e1.toString());
			bSucc = false;
		}

        return bSucc;
	}
}
