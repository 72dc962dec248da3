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

        // The loop ends only when the connection stops running. The 5 s wait bound means the flag
        // is rechecked even if no data arrives.
        while (Connection.isRunning(owner)) {
            try {
                // 加锁读取队列
                synchronized (Connection.getQueue(owner)) {
                    // 队列为空则等待数据
                    if (Connection.getQueue(owner).size() <= 0) {
                        try {
                            Connection.getQueue(owner).wait(5000L);
                        } catch (InterruptedException ie) {
                        } catch (Exception ie) {
                        }
                    }

                    // 读取队列中的所有数据包
                    batchCount = Connection.getQueue(owner).size();
                    if (batchCount > 0) {
                        drainBuffer = new Object[batchCount];
                        Connection.getQueue(owner).copyInto(drainBuffer);
                        Connection.getQueue(owner).removeAllElements();
                    }
                }

                // 批量转发数据包到适配器处理
                if (drainBuffer != null) {
                    for (int i = 0; i < drainBuffer.length; i++) {
                        // 仅在连接有效时处理
                        if (Connection.isConnected(owner)) {
                            Connection.getHandler(owner).handle((Packet) drainBuffer[i]);
                        }
                    }
                    drainBuffer = null;  // 清空缓冲区
                }
            } catch (NullPointerException npe) {
            } catch (Exception e) {
            }
        }
    }
}
