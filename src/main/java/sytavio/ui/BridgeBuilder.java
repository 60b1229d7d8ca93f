package sytavio.ui;

/**
 * The bridge builder of the DentalRecord; the record holds no instance of it.
 */
public class BridgeBuilder
{
}
