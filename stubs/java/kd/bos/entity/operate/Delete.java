/* Stand-in for the host platform (kd.bos): the Delete operation. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
}
