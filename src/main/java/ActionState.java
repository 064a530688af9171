/**
 * Turns a numeric action state into animator calls. setState stores the value and applyState
 * resets motion and frame, sets motion 3, then prepares or picks a group for states 1 to 5.
 * executeState runs that state's animator update each time it is called. Any other value gets only
 * the reset.
 */
public class ActionState {
	GameContext game;

	int state;

	public ActionState(GameContext g) {
		this.game = g;
	}
	
	int getState() {
		return state;
	}

	//設定狀態並套用
	void setState(int s) {
		this.state = s;
		applyState();
	}
	
	void applyState() {
		game.animator.resetMotion();
		game.animator.resetFrame();
		game.animator.setMotion(3);
		
		switch (state) {
			
		case 1:
			game.animator.prepareDecoration();
			break;
			
		case 2:
			game.animator.prepareOpening();
			game.animator.setGroup(3);
			break;

		case 3:
			game.animator.setGroup(6);
			break;
			
		case 4:
			game.animator.setGroup(5);
			break;
			
		case 5:
			game.animator.setGroup(4);
			break;

		}
	}

	//依目前狀態執行更新
	void executeState() {
		
		switch (state) {
			
			case 1:
				game.animator.updateDecoration();
				break;
				
			case 2:
				game.animator.updateOpening();
				break;
			
			case 3:
				game.animator.updateMovement();
				break;
			
			case 4:
				game.animator.updateClear();
				break;
			
			case 5:
				// While getMotion() is not 0, state 5 does nothing on each update; applyState has
				// just set the motion to 3.
				if (game.animator.getMotion() == 0) {	
					game.animator.updateOpening();
				}
				break;
		}
	}
}
