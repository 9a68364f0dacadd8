/*
 * Reuses the health centre menu unchanged and narrows only which centre types it lists.
 */
package ch.draveren.fragment.service;

import ch.draveren.fragment.health.HealthCentersFragment;

/**
 * Agency menu: the same as the health centre menu, for the agency types 2 and 3.
 */
public class AgencyFragment extends HealthCentersFragment {
	@Override
	protected int[] getTypes() {
		return new int[] { 2, 3 };
	}
}
