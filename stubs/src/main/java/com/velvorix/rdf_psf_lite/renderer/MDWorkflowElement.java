package com.velvorix.rdf_psf_lite.renderer;

/**
 * Stand-in for the map renderer's workflow element, not the renderer's own code: the map calls
 * render on each registered element when it paints.
 */
public interface MDWorkflowElement
{
    void render(MDContext ptrContext) throws Exception;
}
