/*
 * ActiveAndroid row in table illegal_access that pairs a package name, which must be non-null,
 * with a timestamp.
 */
package com.dalrotor.scannertool.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "illegal_access")
public class IllegalAccessInfo extends Model {
    @Column(name = "packageName",notNull = true)
    public String packageName;
    @Column(name = "timeStamp")
    public long timeStamp;
}
