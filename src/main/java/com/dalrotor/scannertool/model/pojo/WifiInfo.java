/*
 * ActiveAndroid row in table checked_wifi that records a network's ssid and bssid, both required
 * to be non-null when saved.
 */
package com.dalrotor.scannertool.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "checked_wifi")
public class WifiInfo extends Model {
    @Column(name = "ssid",notNull = true)
    public String ssid;
    @Column(name = "bssid",notNull = true)
    public String bssid;
}
