/*
 * Lets the user walk the device file system through FileConnection and read one chosen file into
 * memory for a FormContainer owner. open stores the owner and shows currentPath as a List. Each
 * Open command starts a new thread. That thread either changes currentPath and rebuilds the List
 * (entries ending in '/' or "..") or reads the file and passes its bytes to owner.onEvent(0,
 * bytes). currentPath is the state these steps share, and open must come first because every path
 * uses owner.
 */
package com.sp.app.forms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import com.sp.app.AppSettings;
import lib.com.sp.common.gui.forms.FormContainer;

/**
 * Lets the user browse the file system and pick a picture.
 */
public final class FileBrowser implements CommandListener {
	
	/**
	 * Held in fields so the finally block in openFile can close whatever was opened, even when
	 * reading fails partway.
	 */
	private FileConnection currentConnection = null;
	private InputStream currentStream = null;
	private String currentPath;
	private Command openCommand = new Command("Open", Command.OK, 0);
	private Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private Image dirIcon, fileIcon;
	FormContainer owner;
	/**
	 * Replaced by the chosen file name at the start of every openFile, even when reading then
	 * fails.
	 */
	String selectedName = ".";
	
	public FileBrowser(String rootDir) {
		currentPath = rootDir;
		
		try {
			// A missing icon leaves the field null, and List.append takes a null image, so entries
			// then show as text only.
			dirIcon = Image.createImage("/dir.png");
		} catch (IOException e) {
			dirIcon = null;
		}

		try {
			fileIcon = Image.createImage("/file.png");
		} catch (IOException e) {
			fileIcon = null;
		}
	}
	
	/**
	 * Shows the current directory on the owner's display.
	 */
	public final void open(FormContainer container) {
		
		try {
			owner = container;
			// owner is set before showCurrentDir because that method and the error screen below
			// both display through it.
			showCurrentDir();
		} catch (SecurityException e) {
			// Reached when file access is refused. The form offers only Exit, which commandAction
			// handles like leaving the browser.
			Form errForm;
			errForm = new Form("Cannot access FileConnection");
			errForm.append(new StringItem(null,
					"You cannot run this MIDlet with the current "
							+ "permissions. Sign the MIDlet suite, or run"
							+ " it in a different security domain"));
			errForm.addCommand(exitCommand);
			errForm.setCommandListener(this);
			owner.getApp().getDisplay().setCurrent(errForm);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	public final String getSelectedName() {
		return selectedName;
	}
	
	/**
	 * Uses FileConnection to show the contents of the current directory.
	 */
	private void showCurrentDir() {
		AppSettings.alertForm.appendLog("showCurrDir()->"+currentPath);
		Enumeration currentDirEnum = null;
		
		FileConnection currentDirFc = null;
		
		List browser;
		
		try {
			// At "/" the entries come from FileSystemRegistry.listRoots without a connection, and
			// no ".." entry is added because changeDir cannot go above the roots.
			if ("/".equals(currentPath)) {
				currentDirEnum = FileSystemRegistry.listRoots();
				browser = new List(currentPath, List.IMPLICIT);
			} else {
				currentDirFc = (FileConnection) Connector.open("file://localhost/"
						+ currentPath, Connector.READ); 
				
				currentDirEnum = currentDirFc.list();
				
				browser = new List(currentPath, List.IMPLICIT);
				browser.append("..", dirIcon);
			}
			while (currentDirEnum.hasMoreElements()) {
				String fileName = (String) currentDirEnum.nextElement();
				// Directory and root names end in '/'. That trailing slash picks the icon here,
				// and commandAction later uses it to choose changeDir over openFile.
				if (fileName.charAt(fileName.length() - 1) == '/') {
					browser.append(fileName, dirIcon);
				} else {
					browser.append(fileName, fileIcon);
				}
			}
			browser.addCommand(openCommand);
			browser.addCommand(exitCommand);
			browser.setCommandListener(this);

			// The connection is only needed for listing, so it is closed before the List is shown.
			if (currentDirFc != null) {
				currentDirFc.close();
			}
			owner.getApp().getDisplay().setCurrent(browser);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// On failure the previously shown screen stays current, and the connection is closed
			// while close errors are ignored.
			try { if (currentDirFc != null) currentDirFc.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Changes the current directory and shows it.
	 * 
	 * @param newPath path that identifies the directory
	 */
	final void changeDir(String newPath) {
		// if forward, the slash already is set
		if (currentPath.equals("/")) {
			// Returns before showCurrentDir, so ".." at the roots leaves the screen unchanged.
			if (newPath.equals("..")) {
				// cannot up from roots
				return;
			}
			// At the roots, newPath is a root name such as "root1/", which becomes the whole path.
			currentPath = newPath;
		} else if (newPath.equals("..")) {
			// find the second last '/'
			int i = currentPath.lastIndexOf('/', 
					currentPath.length() - 2);
			if (i != -1) {
				currentPath = currentPath.substring(0, i + 1);
			} else {
				currentPath = "/";
			}
		} else { 
			// append the dir to current path 
			currentPath += newPath;
		}
		// Runs on the worker thread started by commandAction, not on the thread that delivered the
		// command.
		showCurrentDir();
	}
	
	/** Reads a file and passes its bytes to the owner. A second Open waits for the first, as both
	 * use the connection and stream fields.
	 * 
	 * @param fileName - The file to attach
	 */
	final synchronized void openFile(String fileName) {
		try {
			selectedName = fileName;
			currentConnection = (FileConnection) Connector.open(
			    "file://localhost/"+currentPath+fileName, Connector.READ); 
			// A missing file becomes an IOException, so the catch block shows the error alert.
			if (!currentConnection.exists()) throw new IOException("File does not exists");
			if (currentConnection.exists()) {
			    currentStream = currentConnection.openInputStream();
			    byte[] buffer = new byte[512];
			    int bytesRead = -1;
				ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
			    // Reads 512 bytes at a time. A short read copies only bytesRead bytes, and a fresh
			    // buffer is allocated on each pass.
			    while((bytesRead=currentStream.read(buffer)) != -1) {
			    	if (bytesRead<buffer.length) fileBytes.write(buffer, 0, bytesRead);
			    	else fileBytes.write(buffer);
			    	buffer = new byte[512];
			    } // end while
				// Content over 199999 bytes is not passed to the owner. Only an alert is shown,
				// but the folder is still saved below.
				if (fileBytes.toByteArray().length > 199999) {
					Alert alrt = new Alert("Error!", 
							"The picture "+fileName+" is too big. ", null, 
							AlertType.ERROR);
					alrt.setTimeout(Alert.FOREVER);
					owner.getApp().getDisplay().setCurrent(alrt);
				} else  owner.onEvent(0, fileBytes.toByteArray());
			} else owner.onEvent(0, null);
			AppSettings.alertForm.appendLog("setPathPictures()->"+currentPath);
			// Skipped when an exception jumps to the catch, so only folders that were reached
			// successfully are remembered.
			owner.getApp().setPictureFolder(currentPath);
		} catch (Exception e) {
			Alert alrt = new Alert("Error!", 
					"Can not access file "+fileName+" in directory "+
					currentPath+"\nException: "+e.getMessage(), null, 
					AlertType.ERROR);
			alrt.setTimeout(Alert.FOREVER);
			owner.getApp().getDisplay().setCurrent(alrt);

		} finally {
			// clean up
			try {
				if (currentStream != null) currentStream.close();
				// Nulling the fields keeps the next call's finally block from closing objects that
				// are already closed.
				currentStream = null;
				if (currentConnection != null) currentConnection.close(); 
				currentConnection = null;
			} catch (Exception ex) {
				AppSettings.alertForm.appendLog("openFile(2).Exception->"+ex);
			}
			System.gc();

		}
	}
	
	// event driven methods
	
	public final void commandAction(Command c, Displayable d) { 
		if (c == openCommand) {
			// d is a List here because openCommand is only added to the Lists built by
			// showCurrentDir.
			final String selectedEntry = ((List)d).getString((
					(List)d).getSelectedIndex()); 
			(new Thread(new Runnable() {
				private final String path = selectedEntry;
				private final FileBrowser browser = FileBrowser.this;
				public final void run() {
			        if ((path.endsWith("/") || path.equals("..")))
			        	 browser.changeDir(path);
			         else browser.openFile(path);
				}
			})).start();
		} else if (c == exitCommand) {
			// A null payload tells the owner that no file bytes were chosen.
			owner.onEvent(0, null);
			owner.getApp().getDisplay().setCurrent(owner.getDisplayable());
		}
	}
}
