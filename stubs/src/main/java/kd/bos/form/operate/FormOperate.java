// Stand-in for the host platform: an operation run from a form.
package kd.bos.form.operate;

public class FormOperate {
}
