/*
 * Lets the user pick a saved server connection from subdirectories of a root folder, or enter a
 * new server address, and returns the document base with its local directory. showDialog reads the
 * saved connections, shows them in a combo box and prompts for an address when the new-connection
 * entry is chosen. Choosing "Do Not Ask Me Again" writes the chosen directory's name to
 * default.txt under the root.
 */
package com.lanveto.bootstrap.desktop.ui;

import com.lanveto.bootstrap.utils.DocumentBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

public class ServerConnectionSelectionDialog {

    private Path rootServerConnectionsPath;
    /**
     * Sentinel combo entry placed after the saved servers; selecting it opens the address prompt.
     */
    private final String NEW_CONNECTION = "New Connection";

    public ServerConnectionSelectionDialog(Path rootServerConnectionsPath) {
        this.rootServerConnectionsPath = rootServerConnectionsPath;
        try {
            // Creates the root so the later Files.list call has a folder to list; a failure here
            // is only printed.
            Files.createDirectories(rootServerConnectionsPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ServerConnectionInfo showDialog() {
        Map<String, Path> connections = getDocumentBaseToDirectoryNameMap(rootServerConnectionsPath);
        ServerSelectionPaneResults serverSelectionPaneResults = showServerSelectionPane(connections);
        String documentBase;
        Path connectionDirectoryPath;
        if(NEW_CONNECTION.equals(serverSelectionPaneResults.selectedServer)) {
            // Re-prompts while the blessed input is empty, which means blank text was entered;
            // null means the prompt was cancelled.
            for (documentBase = getDocumentBaseForNewConnection(); documentBase != null && documentBase.isEmpty();
                 documentBase = getDocumentBaseForNewConnection("Document base cannot be empty.")) {
            }
            if(documentBase == null) {
                // Cancelling the address prompt restarts the whole selection, so the saved
                // connections are read again.
                return showDialog();
            }
            if (connections.containsKey(documentBase)) {
                System.out.println("Document base " + documentBase + " already exists. Using existing directory.");
                connectionDirectoryPath = connections.get(documentBase);
            } else {
                // A fresh random UUID names the new connection's directory under the root.
                String randomUuid = UUID.randomUUID().toString();
                connectionDirectoryPath = rootServerConnectionsPath.resolve(randomUuid);
            }
        } else {
            documentBase = serverSelectionPaneResults.selectedServer;
            connectionDirectoryPath = connections.get(documentBase);
        }

        if(serverSelectionPaneResults.dontAskMeAgain) {
            makeDefaultTxt(connectionDirectoryPath);
        }

        return new ServerConnectionInfo(connectionDirectoryPath, documentBase);
    }

    private ServerSelectionPaneResults showServerSelectionPane(Map<String, Path> connectionDirectoriesByDocumentbase) {

        List<String> connectionsList = connectionDirectoriesByDocumentbase.keySet().stream()
                .sorted()
                .collect(Collectors.toList());
        // The new-connection entry always sits last, after the sorted document bases.
        connectionsList.add(NEW_CONNECTION);

        JComboBox<String> comboBox = new JComboBox<>(connectionsList.toArray(new String[connectionsList.size()]));

        String[] options = {"Do Not Ask Me Again", "OK"};
        int selectedOptionIndex = JOptionPane.showOptionDialog(null, comboBox,
                "Which server would you like to connect to?",
                JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[1]);
        // Closing the window ends the program; otherwise the index is 0 or 1 into options.
        if(selectedOptionIndex == JOptionPane.CLOSED_OPTION) {
            System.exit(0);
        }
        String selectedOption = options[selectedOptionIndex];
        // Both buttons accept the current combo selection; index 0 also sets the don't-ask flag.
        boolean dontAskMeAgain = options[0].equals(selectedOption);

        String selectedServer = (String) comboBox.getSelectedItem();
        System.out.println("User selected " + selectedServer + " and clicked " + selectedOption);
        return new ServerSelectionPaneResults(dontAskMeAgain, selectedServer);
    }

    private String getDocumentBaseForNewConnection() {
        return getDocumentBaseForNewConnection("");
    }

    private String getDocumentBaseForNewConnection(String additionalMessage) {
        String title = "Where is the server?";
        String message = "<html>" + additionalMessage + "<br>Please enter the protocol, host, and port of your server.<br>i.e. <b><i>https://192.168.0.10</b></i>:<b><i>9080</b>/</i> or <b><i>http://localhost</b></i>:<b><i>9080</b>/</i>";
        String documentbase = JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE);
        System.out.println("User entered " + documentbase + " for the documentbase");
        // Null from a cancelled prompt stays null through bless, and blank text becomes empty.
        return DocumentBase.bless(documentbase);
    }

    private void makeDefaultTxt(Path connectionDirectory) {
        try {
            // Only the directory's last name element is stored, so default.txt names a
            // subdirectory relative to the root.
            String connectionDirectoryName = connectionDirectory.getFileName().toString();
            Files.write(rootServerConnectionsPath.resolve("default.txt"), connectionDirectoryName.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each subdirectory holding a documentbase.txt to that file's trimmed text; a listing
     * failure yields an empty map.
     */
    public static Map<String, Path> getDocumentBaseToDirectoryNameMap(Path rootServerConnectionsPath) {
        try (Stream<Path> files = Files.list(rootServerConnectionsPath)) {
            return files
                    .filter(file -> Files.isDirectory(file))
                    .map(dir -> dir.resolve("documentbase.txt"))
                    .filter(path -> Files.exists(path))
                    .collect(Collectors.toMap(
                            path -> {
                                // A read failure files that directory under the empty-string key;
                                // when two files hold the same text, the merge keeps whichever the
                                // listing gave first.
                                try {
                                    return new String(Files.readAllBytes(path)).trim();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return "";
                            },
                            path -> path.getParent(),
                            (path1, path2) -> path1)
                    );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Collections.emptyMap();
    }

    /**
     * Carries the combo selection and the don't-ask flag from the option pane back to showDialog.
     */
    private class ServerSelectionPaneResults {
        boolean dontAskMeAgain;
        String selectedServer;

        public ServerSelectionPaneResults(boolean dontAskMeAgain, String selectedServer) {
            this.dontAskMeAgain = dontAskMeAgain;
            this.selectedServer = selectedServer;
        }
    }
}
