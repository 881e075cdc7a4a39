/*
 * Each test starts the Rmsbackup MIDlet headless in MicroEmulator, with user.home pointing at a
 * fresh temporary directory, and waits until its form is current. It then triggers menu commands
 * by reading the MIDlet's private Command fields and passing them to commandAction. It checks the
 * screen that follows, the archive bytes, the record stores, and whether the MIDlet still has a
 * context. The layout helper builds the expected archive bytes, and fill creates stores that
 * contain deleted IDs.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator without a window and gives it its commands. */
public class RmsbackupTest {

	/**
	 * A null entry becomes a deleted ID: ID 2 in fill and a '-' entry in layout, so A holds
	 * records only at IDs 1 and 3.
	 */
	private static final byte[][] A = { "one".getBytes(), null, "three".getBytes() };
	private static final byte[][] B = { "b".getBytes() };

	private File archive;
	private Rmsbackup midlet;
	private Display display;
	private Form form;

	@Before
	public void start() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		// This is the file that the default field value "/e:/Rmsbackup" resolves to in the
		// emulator's file system.
		archive = new File(home, ".microemulator/filesystem/e:/Rmsbackup");
		archive.getParentFile().mkdirs();
		Headless.main(new String[] { "--appclassloader", "system", "--impl",
				"org.microemu.cldc.file.FileSystem", "Rmsbackup", "--propertiesjad",
				"src/main/resources/META-INF/MANIFEST.MF" });
		// the first start in this JVM takes a moment
		for (int i = 0; form == null && i < 100; i++, Thread.sleep(50)) {
			// The loop polls up to 100 times, 50 ms apart, or about 5 s; if no Form appears, form
			// stays null and the test fails on first use.
			midlet = (Rmsbackup) MIDletBridge.getCurrentMIDlet();
			display = midlet == null ? null : Display.getDisplay(midlet);
			form = display == null ? null : (Form) display.getCurrent();
		}
	}

	/**
	 * Takes the Command stored in the named private field, fires it with the form as source, and
	 * returns whatever is current afterwards, such as an Alert or the unchanged form.
	 */
	private Displayable command(String field) throws Exception {
		java.lang.reflect.Field f = Rmsbackup.class.getDeclaredField(field);
		f.setAccessible(true);
		midlet.commandAction((Command) f.get(midlet), form);
		return display.getCurrent();
	}

	/**
	 * A MIDlet that has exited no longer has a context in MIDletBridge.
	 */
	private boolean running() {
		return MIDletBridge.getMIDletContext(midlet) != null;
	}

	/** The archive layout of Rmsbackup's header comment; a null record is a deleted ID. */
	private static byte[] layout(String[] names, byte[][][] stores) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x524D5300);
		out.writeInt(names.length);
		for (int s = 0; s < names.length; s++) {
			out.writeUTF(names[s]);
			// This count is the next free ID: A's three entries write 4.
			out.writeInt(stores[s].length + 1);
			for (int id = 1; id <= stores[s].length; id++) {
				byte[] record = stores[s][id - 1];
				out.writeInt(id);
				// Each entry is an int ID and a '-' or '+' char, and a '+' is followed by the
				// record's length and bytes.
				out.writeChar(record == null ? '-' : '+');
				if (record != null) {
					out.writeInt(record.length);
					out.write(record);
				}
			}
		}
		return bytes.toByteArray();
	}

	private static void fill(String name, byte[][] records) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		for (int i = 0; i < records.length; i++) {
			// A null record is added as an empty record and then deleted, so its ID stays used and
			// the following IDs don't shift.
			int id = rs.addRecord(records[i], 0, records[i] == null ? 0 : records[i].length);
			if (records[i] == null)
				rs.deleteRecord(id);
		}
		rs.closeRecordStore();
	}

	@Test
	public void startShowsArchivePathFromMidletName() {
		TextField field = (TextField) form.get(0);
		assertEquals("Archive:", field.getLabel());
		assertEquals("/e:/Rmsbackup", field.getString());
	}

	@Test
	public void tentangShowsAboutAlert() throws Exception {
		Alert alert = (Alert) command("commandAbout");
		assertTrue(alert.getString().length() > 0);
		assertEquals(Alert.FOREVER, alert.getTimeout());
		assertTrue(running());
	}

	@Test
	public void keluarQuits() throws Exception {
		command("commandExit");
		assertFalse(running());
	}

	@Test
	public void backUpReplacesArchiveWithEveryStore() throws Exception {
		fill("a", A);
		fill("b", B);
		// The 500 zero bytes are longer than the expected output, so exact equality shows the file
		// was replaced rather than overwritten in place.
		Files.write(archive.toPath(), new byte[500]);
		command("commandBackup");
		String[] names = RecordStore.listRecordStores();
		// The order of the store list is not fixed, so the expected stores are ordered to match
		// the names.
		byte[][][] stores = names[0].equals("a") ? new byte[][][] { A, B } : new byte[][][] { B, A };
		assertArrayEquals(layout(names, stores), Files.readAllBytes(archive.toPath()));
		assertFalse(running());
	}

	@Test
	public void restoreReplacesStoresFromArchive() throws Exception {
		fill("a", B);
		// an archive cut inside the last record fails, and leaves no store open for the next try
		byte[] cut = layout(new String[] { "a" }, new byte[][][] { A });
		// Dropping the last byte leaves the final record one byte short.
		Files.write(archive.toPath(), Arrays.copyOf(cut, cut.length - 1));
		assertEquals("Exception:", ((Alert) command("commandRestore")).getTitle());
		// This restore succeeds only if the failed attempt left store "a" closed.
		Files.write(archive.toPath(), layout(new String[] { "a", "b" }, new byte[][][] { A, B }));
		command("commandRestore");
		assertFalse(running());
		RecordStore a = RecordStore.openRecordStore("a", false);
		// A's two records at IDs 1 and 3 have replaced B's single record.
		assertEquals(2, a.getNumRecords());
		assertArrayEquals(A[0], a.getRecord(1));
		assertArrayEquals(A[2], a.getRecord(3));
		assertArrayEquals(B[0], RecordStore.openRecordStore("b", false).getRecord(1));
	}

	@Test
	public void failuresShowExceptionAndUnmarkedFileRestoresNothing() throws Exception {
		TextField field = (TextField) form.get(0);
		field.setString("/e:/none/Rmsbackup");
		// A missing parent directory makes backup fail, and the directory is not created.
		assertEquals("Exception:", ((Alert) command("commandBackup")).getTitle());
		assertFalse(new File(archive.getParentFile(), "none").exists());
		field.setString("/e:/missing");
		assertEquals("Exception:", ((Alert) command("commandRestore")).getTitle());
		// Failures show an Alert and keep the MIDlet running.
		assertTrue(running());

		fill("a", A);
		byte[] unmarked = layout(new String[] { "a" }, new byte[][][] { B });
		// Zeroing the first byte breaks the leading marker int.
		unmarked[0] = 0;
		Files.write(archive.toPath(), unmarked);
		field.setString("/e:/Rmsbackup");
		command("commandRestore");
		// Store "a" still has A's record 3, so nothing was restored, yet the MIDlet exits.
		assertArrayEquals(A[2], RecordStore.openRecordStore("a", false).getRecord(3));
		assertFalse(running());
	}
}
