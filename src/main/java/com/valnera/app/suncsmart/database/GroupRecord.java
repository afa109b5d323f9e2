/*
 * Database row for one group, unique by serial. A new record is named "Group" plus its serial,
 * with expand set to 1 and select set to 0.
 */
package com.valnera.app.suncsmart.database;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class GroupRecord extends LitePalSupport {
    @Column(nullable = false, unique = true)
    public String serial;
    public String group_name;
    public int expand;
    public int select;
    public GroupRecord(String serial){
        this.serial=serial;
        this.group_name="Group"+serial;
        this.expand=1;
        this.select=0;
    }
}
