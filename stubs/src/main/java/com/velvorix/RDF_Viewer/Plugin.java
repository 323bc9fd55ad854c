package com.velvorix.RDF_Viewer;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Stand-in for the map viewer's plug-in interface, not the viewer's own code: the viewer calls
 * init1 with the plug-in's config and the user session state, then init2 with its main component.
 */
public interface Plugin
{
    void init1(String strPluginName, Element config, Properties ptrUserSessionState) throws Exception;

    void init2(RDFViewerComponent mainComponent) throws Exception;
}
