/*
 * ActiveAndroid row in table update_data, keyed by an _id column, that holds a required JSON
 * string under a primaryKey defaulting to primary_key.
 */
package com.dalrotor.scannertool.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name="update_data" ,id = "_id")
public class ServerConfigInfo extends Model{

    @Column(name="primaryKey",notNull = true)
    public String primaryKey = "primary_key";

    @Column(name="dataJson",notNull = true)
    public String dataJson;


}
