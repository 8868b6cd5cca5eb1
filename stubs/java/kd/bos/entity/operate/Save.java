/* Stand-in for the host platform (kd.bos): the Save operation. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
