package belsatec.imodule;

/**
 * A module of the 2D imaging group (the X-ray module and its viewer variant).
 */
public interface IRxImagingModule extends IRxModule
{
}
