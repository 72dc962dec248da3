/**
 * Drains the connection's packet queue and passes the packets to the handler on this thread.
 */
class QueueWorker implements Runnable {
    private final Connection owner;
    
    QueueWorker(Connection aOwner) {
        owner = aOwner;
    }

    public void run() {
        Object[] drainBuffer = null;
        int batchCount = 0;

        // Connection starts this worker once, so it outlives a closed link and serves the next
        // one: it loops while the receiver flag is set. The 5 s wait bound means the flag is
        // rechecked even if no data arrives.
        while (Connection.isReceiverRunning(owner)) {
            try {
                // 加锁读取队列
                synchronized (Connection.getReceiveQueue(owner)) {
                    // 队列为空则等待数据
                    if (Connection.getReceiveQueue(owner).size() <= 0) {
                        try {
                            Connection.getReceiveQueue(owner).wait(5000L);
                        } catch (InterruptedException ie) {
                        } catch (Exception ie) {
                        }
                    }

                    // 读取队列中的所有数据包
                    batchCount = Connection.getReceiveQueue(owner).size();
                    if (batchCount > 0) {
                        drainBuffer = new Object[batchCount];
                        Connection.getReceiveQueue(owner).copyInto(drainBuffer);
                        Connection.getReceiveQueue(owner).removeAllElements();
                    }
                }

                // 批量转发数据包到适配器处理
                if (drainBuffer != null) {
                    for (int i = 0; i < drainBuffer.length; i++) {
                        // 仅在连接有效时处理
                        if (Connection.isConnected(owner)) {
                            Connection.getListener(owner).handlePacket((Packet) drainBuffer[i]);
                        }
                    }
                    drainBuffer = null;  // 清空缓冲区
                }
            } catch (NullPointerException npe) {
            } catch (Exception e) {
            } finally {
                drainBuffer = null;
            }
        }
    }
}
