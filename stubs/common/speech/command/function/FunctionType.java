/*
 * Stand-in for the phoneapp's voice-command function names, an outside library that no registry
 * serves. The name of a constant is what the phoneapp's speech service is sent.
 */
package common.speech.command.function;

public enum FunctionType {
    LAUNCH_QQ,
    LAUNCH_MM,
    LAUNCH_ALIPAY
}
