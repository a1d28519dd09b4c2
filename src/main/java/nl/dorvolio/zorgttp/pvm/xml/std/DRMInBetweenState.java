/*
 * DRM variant of the in-between state; its records are read by DRMRecordState, which hands control
 * back here after each record.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

class DRMInBetweenState extends InBetweenState {

	public DRMInBetweenState(ReadingStateMachine machine) {
		super(machine);
		this.name = "DRMInBetweenState";
	}

	@Override
	protected ReadingState createRecordState() {
		DRMRecordState recordState = new DRMRecordState(machine);
		recordState.setWhenComplete(this);
		return recordState;
	}

}
