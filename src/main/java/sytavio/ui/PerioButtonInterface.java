package sytavio.ui;

import javax.swing.AbstractButton;

import sytavio.enums.PerioLocType;
import sytavio.model.Mouth;

/**
 * The behaviour of a perio entry button: its text, its state and its click.
 */
public interface PerioButtonInterface
{
   /**
    * Only the text needs no model; state and click work on the Mouth passed in each call.
    */
   public void configureText(AbstractButton button, PerioLocType location, int value);

   public void configureState(Mouth model, AbstractButton button, PerioLocType location, int value);

   public void buttonClicked(Mouth model, AbstractButton button, PerioLocType location, int value);
}
