// Stand-in for the HP JetAdvantage Link SDK (com.hp.jetadvantage.link.api.job), which is not
// served: JobData, the base of the per-type job data HpJobObserver reads.
package com.hp.jetadvantage.link.api.job;

import java.io.Serializable;

public abstract class JobData implements Serializable {
}
