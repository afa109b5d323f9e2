/*
 * Database row for one child device, stored through LitePal. Its unique code column joins the
 * address and the group serial.
 */
package com.valnera.app.suncsmart.database;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class ChildRecord extends LitePalSupport {
    public String address;
    public String name;
    public String group_serial;
    public int model;
    @Column(nullable = false, unique = true)
    public String code;
    public int status;
    public int select;

    public ChildRecord(String address,String name,String group_serial,int model,int status,int select){
        this.address=address;
        this.name=name;
        this.group_serial=group_serial;
        this.model=model;
        // code must be unique and non-null, so an address can appear only once per group. Address
        // "A1" in group "2" gives "A1_2", and a null address gives "null_2".
        this.code=this.address+"_"+this.group_serial;
        this.status=status;
        this.select=select;
    }

}
