/*
 * Stand-in for the ArkUI-X adapter's MethodData, which is not served by any registry: a method
 * name and its arguments, sent from a plugin to the ArkUI page.
 */
package ohos.ace.adapter.capability.bridge;

public class MethodData {
    private final String methodName;
    private final Object[] parameter;

    public MethodData(String methodName, Object[] parameter) {
        this.methodName = methodName;
        this.parameter = parameter;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getParameter() {
        return parameter;
    }
}
