package valroro.pmdicom;

/**
 * Receives the outcome of a storage commitment request: 1 committed, 2 or more failed (the
 * failure reason), -1 no outcome reported by the peer.
 */
public interface PMIStorageCommitmentReporter {

    /**
     * Given the transaction's UID and one of the status values above.
     */
    void setCommitmentStatus(String transactionUID, int status);
}
