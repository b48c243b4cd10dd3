// Stand-in for the host platform: the base of operation validators; the host fills it and collects its messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private Map<String, Object> validation;
    private ValidateContext validateContext;
    private final List<String> messages = new ArrayList<>();
    private boolean failed;

    public void initialize(String operateKey, String entityNumber, Map<String, Object> validation,
            ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.validation = validation;
        this.validateContext = new ValidateContext(entityNumber);
        this.dataEntities = dataEntities;
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public Map<String, Object> getValidation() {
        return validation;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(message);
        failed |= level != ErrorLevel.Warning;
    }

    public List<String> getMessages() {
        return messages;
    }

    public boolean hasError() {
        return failed;
    }
}
