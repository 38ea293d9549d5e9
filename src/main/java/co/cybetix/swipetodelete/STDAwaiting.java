package co.cybetix.swipetodelete;

// делает объект ожидающим
public interface STDAwaiting {

    /**
     * Both methods take the same position argument, sharing one index scheme.
     */
    void await(int position);

    boolean isAwaiting(int position);
}
