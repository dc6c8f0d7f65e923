/*
 * A Swing transfer handler that accepts dropped or pasted file lists and passes only the first
 * file to the consumer given at construction. canImport accepts any transfer offering the Java
 * file-list flavor. importData checks that flavor again and returns false when the data is not a
 * list, the list is empty, or its first element is not a File.
 */
package ch.tachyon.sonics.snd2img.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

class FileTransferHandler extends TransferHandler {
    private final Consumer<File> consumer;

    public FileTransferHandler(Consumer<File> consumer) {
        this.consumer = consumer;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            return false;

        Transferable transferable = support.getTransferable();

        try {
            // Reading the data can throw if the flavor is no longer available; that case and I/O
            // errors are printed and reported as a refused import.
            if (!(transferable.getTransferData(DataFlavor.javaFileListFlavor) instanceof List<?> files))
                return false;

            if (files.isEmpty())
                return false;

            // Any further files in the list are ignored.
            if (!(files.get(0) instanceof File file))
                return false;

            consumer.accept(file);

            return true;
        } catch (IOException | UnsupportedFlavorException e) {
            e.printStackTrace();
            return false;
        }
    }
}
