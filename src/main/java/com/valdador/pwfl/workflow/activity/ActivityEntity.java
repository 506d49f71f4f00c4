package com.valdador.pwfl.workflow.activity;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * The stored activity.
 */
@Entity
@Table(name = "pwfl_activity")
public class ActivityEntity extends Activity {
}
