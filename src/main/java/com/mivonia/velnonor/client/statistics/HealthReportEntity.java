/*
 * One health metric row stored with ObjectBox; null id means not yet stored.
 */
package com.mivonia.velnonor.client.statistics;

import io.objectbox.annotation.Entity;

@Entity
public class HealthReportEntity {
    public Long id;

    public String type;
    public Long value;
    public Long timestamp;
}
