/*
 * Copies every record store of the MIDlet suite into one file and back, driven by commands on a
 * form whose text field holds the file path. Backup writes a marker int, the store count, then for
 * each store its name, its next record ID and, for every ID from 1 upward, the ID with '+', length
 * and bytes, or the ID with '-' for a missing record. Restore reads that same layout back. Both
 * quit the MIDlet on success and show the exception message in an alert on failure.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Rmsbackup extends MIDlet implements CommandListener {

	private Display display;
	private Form form;
	private Command commandExit = new Command("Keluar", Command.BACK, 0);
	private Command commandAbout = new Command("Tentang", Command.ITEM, 0);
	private Command commandBackup = new Command("BackUp", Command.ITEM, 0);
	private Command commandRestore = new Command("Restore", Command.ITEM, 0);
	private TextField archive;

	public Rmsbackup() {
		display = Display.getDisplay(this);
		form = new Form("Rmsbackup");
		form.addCommand(commandExit);
		form.addCommand(commandAbout);
		form.addCommand(commandBackup);
		form.addCommand(commandRestore);
		form.setCommandListener(this);
		archive = new TextField("Archive:",
				"/e:/" + getAppProperty("MIDlet-Name"), 255,
				TextField.ANY);
		form.append(archive);
	}

	public void startApp() {
		display.setCurrent(form);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	private void quitApp() {
		destroyApp(false);
		notifyDestroyed();
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == commandExit)
			quitApp();
		else if (command == commandBackup)
			store();
		else if (command == commandRestore)
			restore();
		else if (command == commandAbout) {
			Alert alert = new Alert("Tentang");
			alert.setTimeout(Alert.FOREVER);
			alert
					.setString("BOLT SILVERFOX With RMS Backuper mod By Sample Modder. visit http://modder.example");
			// The alert stays until dismissed, then the form returns.
			display.setCurrent(alert, form);
		}
	}

	private void store() {
		FileConnection fc = null;
		DataOutputStream ds = null;
		RecordStore rs = null;
		try {
			// open archive
			fc = (FileConnection) Connector.open("file://"
					+ archive.getString(), Connector.READ_WRITE);
			// FileConnection.create fails on an existing file, so any old archive is removed
			// first.
			if (fc.exists()) {
				fc.delete();
			}
			fc.create();
			ds = fc.openDataOutputStream();
			ds.writeInt(0x524D5300); // identify as archive
			// store the list of record stores
			String list[] = RecordStore.listRecordStores();
			if (list != null) {
				ds.writeInt(list.length);
				for (int r = 0; r < list.length; r++) {
					rs = RecordStore.openRecordStore(list[r],
							false);
					ds.writeUTF(rs.getName());
					// Store the details for each record
					int recordMax = rs.getNextRecordID();
					// getNextRecordID is one past the highest ID ever issued, so recordMax 4 makes
					// the loop visit IDs 1, 2 and 3.
					ds.writeInt(recordMax);
					for (int recordNo = 1; recordNo < recordMax; recordNo++) {
						// getRecordSize throws for a deleted ID, and the catch writes that ID with
						// '-' so restore keeps the gap.
						try {
							byte[] buffer = new byte[rs
									.getRecordSize(recordNo)];
							rs.getRecord(recordNo, buffer, 0);
							ds.writeInt(recordNo);
							ds.writeChar('+');
							ds.writeInt(buffer.length);
							ds.write(buffer);
							buffer = null;
						} catch (Exception e) {
							// Record doesn't exist
							ds.writeInt(recordNo);
							ds.writeChar('-');
						}
					}
					rs.closeRecordStore();
				}
			} else
				ds.writeInt(0);
			ds.close();
			fc.close();
			// A successful backup ends the MIDlet without any confirmation.
			quitApp();
		} catch (Exception e) {
			// close what the failure left open, so that a retry can delete and rewrite its store
			try {
				if (fc != null)
					fc.close();
				if (ds != null)
					ds.close();
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception closed) {
			}
			Alert alert = new Alert("Exception:");
			alert.setTimeout(Alert.FOREVER);
			alert.setString(e.getMessage());
			display.setCurrent(alert, form);
		}
	}

	private void restore() {
		FileConnection fc = null;
		DataInputStream ds = null;
		RecordStore rs = null;
		try {
			fc = (FileConnection) Connector.open("file://"
					+ archive.getString(), Connector.READ);
			ds = fc.openDataInputStream();
			// A file not starting with the marker restores nothing, yet the MIDlet still quits.
			if (ds.readInt() == 0x524D5300) { // check archive
				int recordStores = ds.readInt();
				for (int r = 0; r < recordStores; r++) {
					String recordStoreName = ds.readUTF();
					try {
						// Deleting first makes the store empty again; the failure when it does not
						// exist is ignored.
						RecordStore.deleteRecordStore(recordStoreName);
					} catch (Exception e) {
					}
					rs = RecordStore.openRecordStore(
							recordStoreName, true);
					// load records
					int recordMax = ds.readInt();
					for (int recordNo = 1; recordNo < recordMax; recordNo++) {
						// The saved ID is discarded; position comes from loop order alone.
						ds.readInt();
						char flag = ds.readChar();
						// Every slot gets a record, so in a new store the Nth add gets ID N; '-'
						// slots are deleted afterwards, so saved 1 '+', 2 '-', 3 '+' restores only
						// IDs 1 and 3.
						int nextRecordID = rs.addRecord(null, 0, 0);
						if (flag == '+') {
							byte[] buffer = new byte[ds.readInt()];
							ds.readFully(buffer);
							rs.setRecord(nextRecordID, buffer, 0,
									buffer.length);
						} else
							rs.deleteRecord(nextRecordID);
					}
					rs.closeRecordStore();
				}
			}
			ds.close();
			fc.close();
			quitApp();
		} catch (Exception e) {
			// close what the failure left open, so that a retry can delete and rewrite its store
			try {
				if (fc != null)
					fc.close();
				if (ds != null)
					ds.close();
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception closed) {
			}
			Alert alert = new Alert("Exception:");
			alert.setTimeout(Alert.FOREVER);
			alert.setString(e.getMessage());
			display.setCurrent(alert, form);
		}
	}
}
