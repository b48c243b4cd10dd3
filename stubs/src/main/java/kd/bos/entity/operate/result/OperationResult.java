// Stand-in for the host platform: the result of an operation with its messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<String> messages = new ArrayList<>();
    private boolean success = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return (success ? "success" : "failed") + messages;
    }
}
