package com.velvorix.RDF_Viewer;

import com.velvorix.matrixrouting.MatrixController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JFrame;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Stand-in for the map viewer, not the viewer's own code: it starts the matrix routing plug-in as
 * the viewer does. Argument: the plug-in's config file, else the one shipped in the jar. The user
 * session state is kept in ~/.rdfviewer-session.properties.
 */
public class RDFViewer
{
    public static void main(final String[] args) throws Exception
    {
        // INFO to the console; the plug-in's logger sets its own level
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);

        final DocumentBuilder ptrBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        final Document ptrConfig = (args.length > 0) ? ptrBuilder.parse(new File(args[0]))
                : ptrBuilder.parse(RDFViewer.class.getResourceAsStream("/matrixrouting.xml"));

        final File ptrSessionFile = new File(System.getProperty("user.home"), ".rdfviewer-session.properties");
        final Properties ptrUserSessionState = new Properties();
        if (ptrSessionFile.exists())
        {
            try (InputStream ptrIn = new FileInputStream(ptrSessionFile))
            {
                ptrUserSessionState.load(ptrIn);
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (OutputStream ptrOut = new FileOutputStream(ptrSessionFile))
            {
                ptrUserSessionState.store(ptrOut, "RDF viewer user session");
            } catch (final Exception e)
            {
                e.printStackTrace();
            }
        }));

        final MatrixController ptrPlugin = new MatrixController();
        ptrPlugin.init1("Matrix Routing", ptrConfig.getDocumentElement(), ptrUserSessionState);

        final RDFViewerComponent ptrMainComponent = new RDFViewerComponent();
        final JFrame ptrFrame = new JFrame("RDF Viewer");
        ptrFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        ptrFrame.add(ptrMainComponent);
        ptrFrame.pack();
        ptrFrame.setVisible(true);

        ptrPlugin.init2(ptrMainComponent);
        ptrFrame.pack();
    }
}
