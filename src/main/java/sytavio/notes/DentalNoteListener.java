package sytavio.notes;

/**
 * Receives the dental notes that DentalNotesMgr adds or replays.
 */
public interface DentalNoteListener
{
   public void addNote(ADentalNote note);

   public void addedLastNote();

   public void clearNotes();

   /**
    * A query rather than an event; it returns the listener's answer.
    */
   public boolean receivesNoLongerAppliesNotes();
}
