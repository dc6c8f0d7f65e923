/*
 * Swing window that collects an input audio file, an output video path and a resolution, then runs
 * a SoundToImageConverter on a separate thread while a progress bar shows its state. A dropped or
 * chosen input goes through importFile, which also proposes an .mkv output path. Convert validates
 * the choices, disables the form except Cancel and the checkbox, creates a ProgressManager and
 * starts the worker thread. The worker posts its outcome back to the event thread through
 * invokeLater. The volatile progress field is shared by both threads: while it is set, Cancel and
 * window closing call interrupt on it, and when it is null Cancel closes the window.
 */
package ch.tachyon.sonics.snd2img.gui;

import ch.tachyon.sonics.snd2img.Config;
import ch.tachyon.sonics.snd2img.SoundToImageConverter;
import ch.tachyon.sonics.snd2img.VideoResolutionType;
import ch.tachyon.sonics.snd2img.gui.icon.Icons;
import ch.tachyon.sonics.snd2img.gui.icon.JMultiImageIcon;
import ch.tachyon.tunnel.audio.file.AudioFileFilter;
import ch.tachyon.tunnel.audio.utils.OperationAbortedException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileFilter;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.TableLayout;
import org.welrano.common.utils.Platform;
import org.welrano.common.utils.StringUtils;

public class SoundToImageFrame extends JFrame {
	/**
	 * Null until a file is dropped or chosen; ok refuses to start while it is null.
	 */
	private File inputAudioFile;
	/**
	 * Set by importFile or by the save dialog; the dialog stores its choice before checking it, so
	 * this can hold a directory, which ok rejects.
	 */
	private File outputVideoFile;

	private JProgressBar progressBar;

	private JFileChooser inputChooser;
	private JFileChooser outputChooser;

	private JLabel lblInput;
	private JLabel txtInput;
	private JButton btnInput;
	private JLabel lblOutput;
	private JLabel txtOutput;
	private JComboBox<VideoResolutionType> cbResolution;
	private JButton btnOutput;
	private JButton btnOk;
	private JButton btnCancel;
	private JCheckBox chkShow;

	/**
	 * These three flags are read and written from both the event thread and the worker thread,
	 * hence volatile.
	 */
	private volatile boolean showOutputFileOnCompletion = true;
	/**
	 * Set only by quit; once true, reportAbort skips its message because the window is already
	 * gone.
	 */
	private volatile boolean quit;
	/**
	 * Non-null only from ok until the worker finishes, or until cleanupAfterError runs after a
	 * failure.
	 */
	private volatile ProgressManager progress;

	public SoundToImageFrame() throws HeadlessException {
		setTitle(Config.APP_NAME + " " + Config.APP_VERSION);
		setIconImages(Icons.getFrameImages());
		getContentPane().setLayout(new BorderLayout());

		JPanel titlePanel = new JPanel(new FlowLayout());
		titlePanel.setName("Title");
		getContentPane().add(titlePanel, BorderLayout.NORTH);

		JMultiImageIcon icon = new JMultiImageIcon(Icons.getLogoImages(), 64, 64);
		titlePanel.add(icon);

		JLabel txtTitle = new JLabel(Config.APP_NAME);
		{
			Font f = txtTitle.getFont();
			f = f.deriveFont(32.0f);
			txtTitle.setFont(f);
		}
		titlePanel.add(txtTitle);

		final String tooltip = "Create a video from an audio file";
		icon.setToolTipText(tooltip);
		txtTitle.setToolTipText(tooltip);

		final JPanel pnlProgress;
		{
			JPanel outerPanel = new JPanel(new BorderLayout());
			outerPanel.setBorder(new EmptyBorder(0, 10, 10, 10));
			getContentPane().add(outerPanel, BorderLayout.CENTER);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 0;
			gbc.insets = new Insets(1, 2, 0, 2);

			// Only the file name column gets horizontal weight, so resizing widens the name fields
			// and not the labels or buttons.
			GridBagConstraints gbcT = (GridBagConstraints) gbc.clone();
			gbcT.weightx = 1;

			JPanel paramsPanel = new JPanel(new TableLayout(3, gbc));
			outerPanel.add(paramsPanel, BorderLayout.CENTER);

			lblInput = new JLabel("Input Audio File: ");
			paramsPanel.add(lblInput);
			// The row of X characters only sizes the label for pack; the constructor then freezes
			// that size and clears the text.
			txtInput = new JLabel("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
			txtInput.setToolTipText("Drop an audio file here");
			txtInput.setBorder(new EtchedBorder());
			installDragAndDrop(txtInput);
			paramsPanel.add(txtInput, gbcT);
			btnInput = new JButton("Choose...");
			lblInput.setDisplayedMnemonic('i');
			lblInput.setLabelFor(btnInput);
			btnInput.addActionListener(this::chooseInputFile);
			paramsPanel.add(btnInput);

			lblOutput = new JLabel("Output Video File: ");
			paramsPanel.add(lblOutput);
			txtOutput = new JLabel("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
			txtOutput.setBorder(new EtchedBorder());
			paramsPanel.add(txtOutput, gbcT);
			btnOutput = new JButton("Change...");
			lblOutput.setDisplayedMnemonic('v');
			lblOutput.setLabelFor(btnOutput);
			btnOutput.addActionListener(this::chooseOutputFile);
			paramsPanel.add(btnOutput);

			JLabel lblResolution = new JLabel("Video Resolution: ");
			paramsPanel.add(lblResolution);
			cbResolution = new JComboBox<>(VideoResolutionType.values());
			cbResolution.setSelectedItem(VideoResolutionType.P_480);
			paramsPanel.add(cbResolution);

			// These two empty cells finish the resolution row and start the next one, so the
			// checkbox sits in the same column as the file name fields.
			paramsPanel.add(new JLabel());
			paramsPanel.add(new JLabel());

			chkShow = new JCheckBox("Show output video file when completed", true);
			chkShow.setToolTipText("Show the output video file in the file explorer when completed");
			chkShow.setMnemonic('s');
			chkShow.addActionListener(this::toggleShow);
			GridBagConstraints sgbc = (GridBagConstraints) gbc.clone();
			sgbc.anchor = GridBagConstraints.LINE_START;
			paramsPanel.add(chkShow, sgbc);
			paramsPanel.add(new JLabel());

			// Spans all three cells of its row so the progress bar runs the full width of the
			// form.
			GridBagConstraints fullWidthGbc = (GridBagConstraints) gbcT.clone();
			fullWidthGbc.gridwidth = 3;

			progressBar = new JProgressBar(0, 1000);
			progressBar.setStringPainted(true);
			// A placeholder string makes pack reserve height for the painted text.
			progressBar.setString("X");
			pnlProgress = new JPanel(new BorderLayout());
			pnlProgress.add(progressBar);
			paramsPanel.add(pnlProgress, fullWidthGbc);
		}
		{
			JPanel buttonsPanel = new JPanel(new GridLayout(1, 2));
			buttonsPanel.setBorder(new EmptyBorder(0, 5, 5, 5));
			getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
			btnOk = new JButton("Convert");
			btnOk.setMnemonic('o');
			btnOk.addActionListener(this::ok);
			btnCancel = new JButton("Cancel");
			btnCancel.setMnemonic('c');
			btnCancel.addActionListener(this::cancel);

			JPanel pnlOk = new JPanel(new FlowLayout());
			pnlOk.add(btnOk);
			JPanel pnlCancel = new JPanel(new FlowLayout());
			pnlCancel.add(btnCancel);

			// Convert comes first on Windows and Cancel comes first elsewhere.
			if (Platform.isWindows()) {
				buttonsPanel.add(pnlOk);
				buttonsPanel.add(pnlCancel);
			} else {
				buttonsPanel.add(pnlCancel);
				buttonsPanel.add(pnlOk);
			}
		}
		// Closing must go through quit, so that a running conversion is interrupted before the
		// frame is disposed.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});
		// The shortened path depends on label width, so both names are cut again after each
		// resize.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (inputAudioFile != null) {
					setInputFileName();
				}
				if (outputVideoFile != null) {
					setOutputFileName();
				}
			}
		});
		// Enter triggers Convert.
		getRootPane().setDefaultButton(btnOk);

		pack();
		// pre-allocate space for filenames
		txtInput.setPreferredSize(txtInput.getSize());
		txtInput.setText("");
		// Uses the input label's size so both name fields get the same width.
		txtOutput.setPreferredSize(txtInput.getSize());
		txtOutput.setText("");
		// pre-allocate space for progress bar
		pnlProgress.setPreferredSize(pnlProgress.getSize());
		// Taken while the placeholders still fill the layout; hiding the bar afterwards keeps its
		// row, since the panel's preferred size is already fixed.
		setupMinSizeUsingCurrentSize();
		progressBar.setVisible(false);
		setLocationRelativeTo(null);
	}

	/**
	 * Turns the packed size into a lower bound. On unscaled displays it uses setMinimumSize.
	 * Otherwise it enlarges the frame on later mouse moves: with a minimum of 500x300 and a
	 * current size of 450x320, the frame becomes 500x320.
	 */
	private void setupMinSizeUsingCurrentSize() {
		final Dimension minSize = new Dimension(getSize());
		if (AwtTools.getScaleX() == 1 && AwtTools.getScaleY() == 1) {
			// on standard resolution displays, the initial size is a good
			// minimum size
			setMinimumSize(minSize);
		} else {
			// on scaled displays, the frame is enlarged back to the initial
			// size whenever the mouse moves without button 1 pressed
			addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					boolean down = (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0;
					if (!down) {
						// check whether current size is smaller than minimum
						// allowed size
						Dimension curSize = getSize();
						if (curSize.width < minSize.width || curSize.height < minSize.height) {
							// Defers the resize until after the listener returns, using the size
							// captured at this move.
							SwingUtilities.invokeLater(() -> {
								setSize(Math.max(curSize.width, minSize.width), Math.max(curSize.height, minSize.height));
							});
						}
					}
				}
			});
		}
	}

	/**
	 * Dropped files go to importFile through FileTransferHandler, the same path as the chooser;
	 * only copy drops are offered.
	 */
	private void installDragAndDrop(JLabel txtInput) {
		txtInput.setTransferHandler(new FileTransferHandler(this::importFile));
		txtInput.getDropTarget().setDefaultActions(DnDConstants.ACTION_COPY);
	}

	/**
	 * Stores the input and derives an output name by replacing the extension with .mkv. For
	 * "song.wav", lastDot is 4 and the result is "song.mkv"; "README" has no dot and becomes
	 * "README.mkv". A name such as ".wav" gives lastDot 0, so any earlier output path is kept. The
	 * folder is "Videos" beside the chooser's default directory if it exists, otherwise the
	 * input's own folder.
	 */
	private void importFile(File file) {
		this.inputAudioFile = file;
		setInputFileName();

		// determine a video output location
		File documents = new JFileChooser().getFileSystemView().getDefaultDirectory();
		File home = documents.getAbsoluteFile().getParentFile();
		File videos = new File(home, "Videos");

		String fileName = inputAudioFile.getName();
		int lastDot = fileName.lastIndexOf('.');
		if (lastDot < 0) {
			lastDot = fileName.length(); // no extension
		}
		if (lastDot > 0) {
			fileName = fileName.substring(0, lastDot) + ".mkv";
			File parentFile = videos;
			if (!parentFile.isDirectory()) {
				parentFile = inputAudioFile.getAbsoluteFile().getParentFile();
			}
			outputVideoFile = new File(parentFile, fileName);
			setOutputFileName();
		}
		// Focus moves to Convert so the next key press can start the conversion.
		btnOk.requestFocusInWindow();
	}

	/**
	 * Shows a shortened path that fits the label, with the full path kept in the tooltip; the
	 * output label works the same way.
	 */
	private void setInputFileName() {
		final String fileName = FileNameLabelCutter.cutFileName(inputAudioFile.getAbsolutePath(), txtInput, 15, lblInput, btnInput);
		txtInput.setText(fileName);
		txtInput.setToolTipText(inputAudioFile.getAbsolutePath());
	}

	private void setOutputFileName() {
		final String fileName = FileNameLabelCutter.cutFileName(outputVideoFile.getAbsolutePath(), txtOutput, 15, lblOutput,
				btnOutput);
		txtOutput.setText(fileName);
		txtOutput.setToolTipText(outputVideoFile.getAbsolutePath());
	}

	/**
	 * Choosers are created once and reused, so each keeps its last folder between calls. The
	 * read-only flag is a shared Swing default, so each chooser method sets it before showing its
	 * dialog. With no input yet, the dialog opens in a "Music" folder beside the default
	 * directory, if that folder exists.
	 */
	private void chooseInputFile(ActionEvent e) {
		UIManager.put("FileChooser.readOnly", Boolean.TRUE);
		if (inputChooser == null) {
			inputChooser = new JFileChooser();
			inputChooser.addChoosableFileFilter(AudioFileFilter.readInstance());
			inputChooser.setFileFilter(AudioFileFilter.readInstance());
			inputChooser.setApproveButtonMnemonic('o');
		}
		if (inputAudioFile != null) {
			inputChooser.setSelectedFile(inputAudioFile);
		} else {
			File documents = inputChooser.getFileSystemView().getDefaultDirectory();
			File home = documents.getAbsoluteFile().getParentFile();
			File music = new File(home, "Music");
			if (music.isDirectory()) {
				inputChooser.setCurrentDirectory(music);
			}
		}
		int result = inputChooser.showOpenDialog(this);
		if (result != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = inputChooser.getSelectedFile();
		// Ignores anything that is not an existing regular file, so importFile never sees a
		// folder.
		if (file == null || !file.isFile()) {
			return;
		}
		importFile(file);
	}

	/**
	 * Same lazy reuse as the input chooser, with a video filter, and starting in "Videos" when no
	 * output is set yet.
	 */
	private void chooseOutputFile(ActionEvent e) {
		UIManager.put("FileChooser.readOnly", Boolean.FALSE);
		if (outputChooser == null) {
			outputChooser = new JFileChooser();
			final FileFilter fileFilter = new VideoFileFilter();
			outputChooser.addChoosableFileFilter(fileFilter);
			outputChooser.setFileFilter(fileFilter);
			outputChooser.setApproveButtonMnemonic('o');
		}
		if (outputVideoFile != null) {
			outputChooser.setSelectedFile(outputVideoFile);
		} else {
			File documents = outputChooser.getFileSystemView().getDefaultDirectory();
			File home = documents.getAbsoluteFile().getParentFile();
			File videos = new File(home, "Videos");
			if (videos.isDirectory()) {
				outputChooser.setCurrentDirectory(videos);
			}
		}

		int result = outputChooser.showSaveDialog(this);
		if (result != JFileChooser.APPROVE_OPTION) {
			return;
		}
		outputVideoFile = outputChooser.getSelectedFile();
		if (outputVideoFile == null || outputVideoFile.isDirectory()) {
			return;
		}
		setOutputFileName();
		btnOk.requestFocusInWindow();
	}

	/**
	 * Flips the flag and syncs the box. The box stays enabled during a conversion, so the choice
	 * can still change before reportSuccess reads it.
	 */
	private void toggleShow(ActionEvent e) {
		showOutputFileOnCompletion = !showOutputFileOnCompletion;
		chkShow.setSelected(showOutputFileOnCompletion);
	}

	/**
	 * Checks run in order: input set, output set and not a folder, input exists. An existing
	 * output asks for confirmation. NO_OPTION returns to the form, and CANCEL_OPTION goes through
	 * cancel, which with no conversion running closes the window. Any other answer proceeds.
	 */
	private void ok(ActionEvent e) {
		if (inputAudioFile == null) {
			reportError("Please choose an input audio file");
			return;
		}
		if (outputVideoFile == null || outputVideoFile.isDirectory()) {
			reportError("Please choose an output video file");
			return;
		}
		if (!inputAudioFile.isFile()) {
			reportError("File not found: " + inputAudioFile.getAbsolutePath());
			return;
		}
		if (outputVideoFile.isFile()) {
			int result = AwtTools.showYesNoCancelDialog(this, outputVideoFile.getName() + " already exists.\nDo you want to replace it?", "Confirm Replace", "Replace", "Don't replace", 1);
			if (result == JOptionPane.NO_OPTION) {
				return;
			} else if (result == JOptionPane.CANCEL_OPTION) {
				cancel(e);
				return;
			}
		}
		progressBar.setVisible(true);
		// Disables the whole form recursively, then re-enables the two controls that must work
		// during conversion.
		setEnabled((JComponent) getContentPane(), false);
		btnCancel.setEnabled(true);
		chkShow.setEnabled(true);

		progress = new ProgressManager(progressBar); // set before the thread starts, so that Cancel can reach it
		final Thread processThread = new Thread(this::process, "snd2img");
		processThread.start();
	}

	/**
	 * Runs on the worker thread. The finally block closes the progress manager and the converter
	 * on success, on abort, and on any exception thrown by process. The field is cleared before
	 * the result is posted, so a later cancel closes the window instead of interrupting. An
	 * exception from the constructor or from process goes to reportException and
	 * cleanupAfterError.
	 */
	private void process() {
		VideoResolutionType resolution = (VideoResolutionType) cbResolution.getSelectedItem();
		try {
			SoundToImageConverter converter = new SoundToImageConverter(inputAudioFile, resolution, outputVideoFile);
			boolean aborted = false;
			try {
				converter.process(progress);
			} catch (OperationAbortedException ex) {
				aborted = true;
			} finally {
				progress.close();
				converter.close();
			}
			progress = null;
			if (aborted) {
				SwingUtilities.invokeLater(this::reportAbort);
			} else {
				SwingUtilities.invokeLater(this::reportSuccess);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			reportException(ex);
			SwingUtilities.invokeLater(this::cleanupAfterError);
		}
	}

	/**
	 * After the message and the optional explorer view, cancel(null) closes the frame, because
	 * progress is already null here.
	 */
	private void reportSuccess() {
		setEnabled((JComponent) getContentPane(), true);
		progressBar.setVisible(false);
		JOptionPane.showMessageDialog(this, "Conversion successful!", Config.APP_NAME, JOptionPane.INFORMATION_MESSAGE);
		if (showOutputFileOnCompletion) {
			showInSystemExplorer(outputVideoFile);
		}
		cancel(null);
	}

	/**
	 * Deletes the partial output. An IOException, for example when no file was written, is only
	 * printed.
	 */
	private void reportAbort() {
		setEnabled((JComponent) getContentPane(), true);
		progressBar.setVisible(false);
		try {
			Files.delete(outputVideoFile.toPath());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (!quit) {
			JOptionPane.showMessageDialog(this, "Conversion aborted!", Config.APP_NAME, JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Closes the progress manager only if the worker did not clear it, which is the case when the
	 * converter constructor threw.
	 */
	private void cleanupAfterError() {
		setEnabled((JComponent) getContentPane(), true);
		progressBar.setVisible(false);

		if (progress != null) {
			progress.close();
			progress = null;
		}
	}

	/**
	 * On Windows, explorer selects the file, with the path quoted and inner quotes escaped. On
	 * macOS, "open -R" reveals the file. Elsewhere the parent folder is opened through Desktop, if
	 * that is supported; otherwise nothing happens.
	 */
	private static void showInSystemExplorer(File file) {
		try {
			if (Platform.isWindows()) {
				Runtime.getRuntime().exec("explorer.exe /select," + '\"' + file.getAbsolutePath().replace("\"", "\\\"") + '\"');
			} else if (Platform.isMacOsX()) {
				Runtime.getRuntime().exec(new String[] { "open", "-R", file.getAbsolutePath() });
			} else {
				if (Desktop.isDesktopSupported()) {
					File folder = file.getAbsoluteFile().getParentFile();
					Desktop.getDesktop().open(folder);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Recursively enables or disables a subtree. The panel named "Title" in the constructor and
	 * any JProgressBar are skipped along with their children, so the logo and the bar never look
	 * disabled.
	 */
	private void setEnabled(JComponent cmp, boolean value) {
		if ("Title".equals(cmp.getName())) {
			return;
		}
		if (cmp instanceof JProgressBar) {
			return;
		}
		cmp.setEnabled(value);
		final Component[] children = cmp.getComponents();
		if (children == null) {
			return;
		}
		for (Component child : children) {
			if (child instanceof JComponent) {
				final JComponent jcmp = (JComponent) child;
				setEnabled(jcmp, value);
			}
		}
	}

	/**
	 * Does two jobs: while a conversion runs it only calls interrupt on the progress manager,
	 * otherwise it hides and disposes the frame.
	 */
	private void cancel(ActionEvent e) {
		if (progress != null) {
			progress.interrupt();
		} else {
			setVisible(false);
			dispose();
		}
	}

	/**
	 * Sets the flag before calling interrupt, so the later reportAbort stays silent. The frame is
	 * disposed at once without waiting for the worker.
	 */
	private void quit() {
		this.quit = true;
		if (progress != null) {
			progress.interrupt();
		}
		setVisible(false);
		dispose();
	}

	/**
	 * Called from the worker, so the dialog is posted to the event thread. A blank message falls
	 * back to the class name, such as "NullPointerException".
	 */
	private void reportException(final Exception ex) {
		SwingUtilities.invokeLater(() -> {
			String message = ex.getLocalizedMessage();
			if (StringUtils.isBlank(message)) {
				message = ex.getClass().getSimpleName();
			}
			JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
		});
	}

	/**
	 * Called on the event thread from ok, so it shows the dialog directly.
	 */
	private void reportError(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
