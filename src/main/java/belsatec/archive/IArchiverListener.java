package belsatec.archive;

/**
 * Follows a long-term archiving run.
 */
public interface IArchiverListener {
  /**
   * Called once at the end of the run with its status.
   */
  void archivingComplete(int status);

  /**
   * Called for each event of the run.
   */
  void archiverEventReceived(ArchiverEvent e);
}
