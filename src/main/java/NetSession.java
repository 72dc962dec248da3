/**
 * 网络会话
 */
public abstract interface NetSession extends Display2 {
    public abstract void onTransfer(byte code, int value,
                                    int amount, int offset,
                                    int length, int total, byte flag, byte mode);

    public abstract void onFinish();
}
