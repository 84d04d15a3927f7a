package com.lanveto.bootstrap;

import com.lanveto.bootstrap.desktop.ui.ServerConnectionInfo;
import com.lanveto.bootstrap.desktop.ui.ServerConnectionSelectionDialog;
import com.lanveto.bootstrap.environment.Environment;
import com.lanveto.bootstrap.utils.DocumentBase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.swing.JOptionPane;

public class DesktopLoader extends AppLoader {
	private Path rootPath;
	private String documentBase;

	public DesktopLoader(Environment environment) {
		super(environment);
		ServerConnectionInfo info = getServerConnectionInfo(environment);
		this.rootPath = info.getDirectory();
		this.documentBase= info.getDocumentBase();
	}

	/**
	 * This looks for a file at ${user.home}/.chronicall/server-connections/default.txt to
	 * get the name of the directory to use. If the file doesn't exist or that
	 * directory has no documentbase.txt, a dialog over
	 * ${user.home}/.chronicall/server-connections lets the user choose a connection.
	 *
	 * @param environment
	 *            the environment providing user.home
	 * @return information about the chosen connection.
	 */
	private ServerConnectionInfo getServerConnectionInfo(Environment environment) {
		Path rootServerConnectionsPath = Paths.get(environment.getProperty("user.home"), ".chronicall", "server-connections");
		Path pathToDefaultTxt = rootServerConnectionsPath.resolve("default.txt");

		if(Files.exists(pathToDefaultTxt)) {
			//Read the default.txt file and see if there is a folder and documentbase.txt with info that can be used.
			try {
				String defaultTxtContents = new String(Files.readAllBytes(pathToDefaultTxt));
				Path connectionPath = rootServerConnectionsPath.resolve(defaultTxtContents);
				Path documentbasePath = connectionPath.resolve("documentbase.txt");

				if(Files.exists(documentbasePath)) {
					String url = new String(Files.readAllBytes(documentbasePath)).trim();
					return new ServerConnectionInfo(connectionPath, url);
				} else {
					System.out.println("Either "+pathToDefaultTxt+" does not contain a valid path to a server connection folder, or that folder does not contain documentbase.txt");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		ServerConnectionSelectionDialog dialog = new ServerConnectionSelectionDialog(rootServerConnectionsPath);
		return dialog.showDialog();
	}

	@Override
	protected void ensureProperties(String... args) {
		environment.setProperty("path", rootPath.toString());
		environment.setProperty("documentbase", documentBase);

		System.out.println("Document Base: " + documentBase);
	}

	@Override
	protected boolean testDocumentBaseReturningConnectionFailed(String documentBase) {
		if(super.testDocumentBaseReturningConnectionFailed(documentBase)) {
			//Let the user continue anyway or enter a different document base
			askUserForNewDocumentBase(documentBase);
		}

		//Claim everything is fine and keep going.
		return false;
	}

	private void askUserForNewDocumentBase(String documentBase) {
		int response = showUnableToConnectMessage(documentBase);

		if(response == JOptionPane.CLOSED_OPTION)
			System.exit(0);
		else if(response == 1)
			editServerInfo();
	}

	/**
	 * Shows a dialog telling the user that the document base could not be
	 * reached and lets them continue anyway or enter a new document base.
	 *
	 * @param documentBase
	 *            - the document base to use.
	 * @return -1 if the dialog was closed, 0 if attempting to proceed, or 1
	 *         if the user wants to enter a new document base (also when
	 *         documentBase is null).
	 */
	private int showUnableToConnectMessage(String documentBase) {
		if(documentBase == null)
			return 1;

		String title = "Unable to connect to " + documentBase;
		String message = "We were unable to connect to " + documentBase + ".\nHow would you like to proceed?";
		String[] options = new String[] { "Attempt to Continue", "Edit Server Information" };
		String selectedOption = options[0];

		return JOptionPane.showOptionDialog(null,
				message,
				title,
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				options,
				selectedOption);
	}

	private void editServerInfo() {
		String response = showEnterNewDocumentBaseDialog();

		if(response == null || response.isEmpty())
			System.exit(0);

		String documentBase = DocumentBase.bless(response);

		System.out.println("New documentBase: " + documentBase);

		if(!super.testDocumentBaseReturningConnectionFailed(documentBase)) {
			Map<String, Path> documentBaseToDirectoryMap = ServerConnectionSelectionDialog.getDocumentBaseToDirectoryNameMap(rootPath.getParent());

			if(documentBaseToDirectoryMap.containsKey(documentBase)) {
				rootPath = documentBaseToDirectoryMap.get(documentBase);
				this.documentBase = documentBase;
				environment.setProperty("documentbase", documentBase);
				environment.setProperty("path", rootPath.toString());
			} else {
				writeDocumentBaseToFile(documentBase);
				environment.setProperty("documentbase", documentBase);
			}

		} else {
			askUserForNewDocumentBase(documentBase);
		}
	}

	/**
	 * Shows a dialog prompting the user for a document base. Any input is
	 * allowed here, even though what might be intended would be an actual URL.
	 *
	 * @return the user input or null / string with zero length to let caller
	 *         know things bailed hard.
	 */
	private String showEnterNewDocumentBaseDialog() {
		String title = "Where is the server?";
		String message = "<html>Please enter the protocol, host, and port of your server.<br>i.e. <b><i>https://192.168.0.10</b></i>:<b><i>9080</b>/</i> or <b><i>http://localhost</b></i>:<b><i>9080</b>/</i>";

		return JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE);
	}

	private void writeDocumentBaseToFile(String documentBase) {
		try {
			Files.write(rootPath.resolve("documentbase.txt"), documentBase.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
