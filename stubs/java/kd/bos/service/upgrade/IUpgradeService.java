/* Stand-in for the host platform (kd.bos): a service that the upgrade step calls before it runs a SQL file. */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
