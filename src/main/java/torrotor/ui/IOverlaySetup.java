/*
 * A callback for when an overlay has been created or modified.
 */
package torrotor.ui;

import sellemex.typesg.Overlay;

interface IOverlaySetup
{
    void createComplete(final Overlay overlay);
    void modifyComplete(final Overlay overlay);
}
