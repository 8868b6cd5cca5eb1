/* Stand-in for the host platform (kd.bos): the Donothing operation. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
