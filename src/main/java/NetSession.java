/**
 * 网络会话: Gomoku's sender (game slot 1); onTransfer carries a move or a request and its reply.
 */
public abstract interface NetSession extends Display2 {
    public abstract void onTransfer(byte code, int value,
                                    int amount, int offset,
                                    int length, int total, byte flag, byte mode);

    public abstract void onFinish();
}
