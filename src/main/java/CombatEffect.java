/*
 * Plays a two-part battle animation on the map and applies its results to the player and enemy
 * unit lists. loadImages loads the sprites and calls prepareBattle, which finds the screen spots
 * of the acting unit and its target and works out the first exchange's damage. updateFrame is then
 * called once per frame: steps 0–9 show and settle the first exchange, and steps 10–19 the reply.
 * Each way out of updateFrame calls releaseImages and resets the game state, so a new battle must
 * start again with loadImages.
 */
import javax.microedition.lcdui.Image;

public class CombatEffect
{
	GameContext game;
	/**
	 * Slot 0 is the hit flash drawn on the target; slots 1–5 are loaded from the numbered "heal"
	 * files and drawn only for move kind 36.
	 */
	Image[] effectImages = new Image[6];
	/**
	 * Frame counter from 0 to 20; step / 10 picks the exchange (0 first, 1 reply) and step % 10 is
	 * the frame inside it.
	 */
	int step;
	int[] unitTypes = new int[2];
	/**
	 * Index 0 is the acting unit and index 1 its target, in screen pixels: tile x * 20 + 10 and
	 * tile y * 20 + 5, plus the map offset.
	 */
	Point[] positions = new Point[2];
	/**
	 * Damage of the exchange being shown; it is set here for the first exchange and worked out
	 * again at step 10 for the reply.
	 */
	int damage;
	// 0: the player side strikes first, 2: the enemy side
	int target;

	public CombatEffect(GameContext game) {
		this.game = game;
		positions[0] = new Point();
		positions[1] = new Point();
	}

	/**
	 * Sets step to 0, fills unitTypes and positions for the two sides, and works out the first
	 * exchange's damage from the move table, unit stats and terrain; it has to run before the
	 * first updateFrame.
	 */
	void prepareBattle() {

		int[] damageFactors = new int[6];

		step = 0;

		// In state 6 the selected player unit acts, and in state 7 the selected enemy unit acts
		// against a player unit.
		if (game.getState() == 6)
		{
			unitTypes[0] = game.playerUnits.getUnit(game.playerUnits.getSelectedIndex()).type;
			// For example, tile (3, 4) with a zero map offset gives the pixel (70, 85).
			positions[0].x = game.playerUnits.getUnit(game.playerUnits.getSelectedIndex()).position.x * 20 + 10 + game.map.getOffset().x;
			positions[0].y = game.playerUnits.getUnit(game.playerUnits.getSelectedIndex()).position.y * 20 + 5 + game.map.getOffset().y;

			// Only a non-negative skill index is used to look up moveStats here.
			if (game.battle.getMoveIndex(0) >= 0)
			{
				// For move kind 36 the target index is looked up in the player list, not the enemy
				// list, so the target is a friendly unit.
				if (game.mapRenderer.moveStats[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).type][game.battle.getMoveIndex(0)][4] == 36) //나일강이면
				{
					unitTypes[1] = game.playerUnits.getUnit(game.playerUnits.getTargetIndex()).type;
					positions[1].x = game.playerUnits.getUnit(game.playerUnits.getTargetIndex()).position.x * 20 + 10 + game.map.getOffset().x;
					positions[1].y = game.playerUnits.getUnit(game.playerUnits.getTargetIndex()).position.y * 20 + 5 + game.map.getOffset().y;
				}
				else
				{
					unitTypes[1] = game.enemyUnits.getUnit(game.playerUnits.getTargetIndex()).type;
					positions[1].x = game.enemyUnits.getUnit(game.playerUnits.getTargetIndex()).position.x * 20 + 10 + game.map.getOffset().x;
					positions[1].y = game.enemyUnits.getUnit(game.playerUnits.getTargetIndex()).position.y * 20 + 5 + game.map.getOffset().y;
				}
			}
			else
			{
				unitTypes[1] = game.enemyUnits.getUnit(game.playerUnits.getTargetIndex()).type;
				positions[1].x = game.enemyUnits.getUnit(game.playerUnits.getTargetIndex()).position.x * 20 + 10 + game.map.getOffset().x;
				positions[1].y = game.enemyUnits.getUnit(game.playerUnits.getTargetIndex()).position.y * 20 + 5 + game.map.getOffset().y;
			}
		}
		else if (game.getState() == 7)
		{
			unitTypes[0] = game.enemyUnits.getUnit(game.enemyUnits.getSelectedIndex()).type;
			positions[0].x = game.enemyUnits.getUnit(game.enemyUnits.getSelectedIndex()).position.x * 20 + 10 + game.map.getOffset().x;
			positions[0].y = game.enemyUnits.getUnit(game.enemyUnits.getSelectedIndex()).position.y * 20 + 5 + game.map.getOffset().y;

			unitTypes[1] = game.playerUnits.getUnit(game.enemyUnits.getTargetIndex()).type;
			positions[1].x = game.playerUnits.getUnit(game.enemyUnits.getTargetIndex()).position.x * 20 + 10 + game.map.getOffset().x;
			positions[1].y = game.playerUnits.getUnit(game.enemyUnits.getTargetIndex()).position.y * 20 + 5 + game.map.getOffset().y;
		}

		// Factors 2 and 4 are set only when the terrain attribute matches, so every slot has to
		// start at zero.
		for (int i = 0; i < 6; i++)
			damageFactors[i] = 0;

		// Move kind 36 scales the target's maximum stat 0 by the boosted base value: base 20 with
		// skill 10 and no terrain bonus gives 22, and a maximum of 500 gives 110. It can never
		// miss.
		if (game.getState() == 6 && game.mapRenderer.moveStats[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).type][game.battle.getMoveIndex(0)][4] == 36) //나일강이면
		{
			damageFactors[0] = game.mapRenderer.moveStats[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).type][game.battle.getMoveIndex(0)][0];	 //기본대미지
			damageFactors[1] = game.playerUnits.getStat(game.battle.getUnitIndex(0), 2);		 //장군숙련도
			if (game.map.getTerrainAttr(game.playerUnits.getUnit(game.battle.getUnitIndex(0)).position, 3) == 1) //장군특성이면
				damageFactors[2] = game.map.getTerrainAttr(game.playerUnits.getUnit(game.battle.getUnitIndex(0)).position, 4);
			damageFactors[0] += damageFactors[0] * (damageFactors[1] + damageFactors[2]) / 100;
			damage = game.playerUnits.getMaxStat(game.battle.getUnitIndex(1), 0) * damageFactors[0] / 100;
			game.battle.setMissed(false);
		}
		else if (game.battle.isMissed()) //공격을 하지 않았으면
		{
			damage = 0;
		}
		else
		{
			// The player side strikes in state 6, or in state 7 when the battle is a
			// counterattack; factors 0–2 raise the damage and factors 3–5 lower it.
			if (game.getState() == 6 || (game.getState() == 7 && game.battle.isCounterAttack())) //공격이면
			{
				damageFactors[0] = game.mapRenderer.moveStats[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).type][game.battle.getMoveIndex(0)][0];	 //기본대미지
				damageFactors[1] = game.playerUnits.getStat(game.battle.getUnitIndex(0), 2);		 //장군숙련도
				if (game.map.getTerrainAttr(game.playerUnits.getUnit(game.battle.getUnitIndex(0)).position, 3) == 1) //장군특성이면
					damageFactors[2] = game.map.getTerrainAttr(game.playerUnits.getUnit(game.battle.getUnitIndex(0)).position, 4);
				damageFactors[3] = game.enemyUnits.getStat(game.battle.getUnitIndex(1), 3);	   //사병숙련도
				if (game.map.getTerrainAttr(game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).position, 3) == 2)   //사병특성이면
					damageFactors[4] = game.map.getTerrainAttr(game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).position, 4);
				damageFactors[5] = game.battle.getDefending() ? 30 : 0;   //길들이기인가
			}
			else //방어이면
			{
				// Against an enemy of type 13 the base damage is half of the player unit's maximum
				// stat 0, not the value from the move table.
				if (game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).type == 13) //적이 공성무기일 때
				{
					damageFactors[0] = game.playerUnits.getMaxStat(game.battle.getUnitIndex(0), 0) / 2;
				}
				else
				{
					damageFactors[0] = game.mapRenderer.moveStats[game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).type][game.battle.getMoveIndex(1)][0];  //기본대미지
				}
				damageFactors[1] = game.enemyUnits.getStat(game.battle.getUnitIndex(1), 2);	 //장군숙련도
				if (game.map.getTerrainAttr(game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).position, 3) == 1)  //장군특성이면
					damageFactors[2] = game.map.getTerrainAttr(game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).position, 4);
				damageFactors[3] = game.playerUnits.getStat(game.battle.getUnitIndex(0), 3);	   //사병숙련도
				if (game.map.getTerrainAttr(game.playerUnits.getUnit(game.battle.getUnitIndex(0)).position, 3) == 2)    //사병특성이면
					damageFactors[4] = game.map.getTerrainAttr(game.playerUnits.getUnit(game.battle.getUnitIndex(0)).position, 4);
				damageFactors[5] = game.battle.getDefending() ? 30 : 0;   //길들이기인가
			}
	
			// Integer math, in order: base 100 with bonuses 20 + 10 gives 130; cuts of 15 + 0 + 30
			// take off 58, leaving 72; a critical hit adds 21, for 93.
			damage = damageFactors[0] + damageFactors[0] * (damageFactors[1] + damageFactors[2]) / 100;
			damage -= damage * (damageFactors[3] + damageFactors[4] + damageFactors[5]) / 100;
			
			if (game.battle.getCritical())
				damage += damage * 30 / 100;
			
			// A result of zero or less becomes 50, so a hit that lands always does some damage.
			if (damage <= 0)
				damage = 50;
		}
	}

	int getStep()
	{
		return step;
	}

	/**
	 * Must be called before updateFrame: it loads the sprites and then resets the battle through
	 * prepareBattle.
	 */
	void loadImages() {
		effectImages[0] = GraphicsUtil.loadImage("map/combat/atkeff");
		for (int i = 1; i < 6; i++)
		{
			// Builds the paths "heal1" to "heal5" in the shared game.tempString, which overwrites
			// whatever it held.
			game.tempString = "map/combat/heal" + i;
			effectImages[i] = GraphicsUtil.loadImage(game.tempString);
		}

		game.mapRenderer.loadEffectImages();
		prepareBattle();
	}

	/**
	 * Drops all six sprites and the renderer's effect images; updateFrame calls this on each exit
	 * path.
	 */
	void releaseImages() {
		for (int i = 0; i < 6; i++)
			effectImages[i] = null;

		game.mapRenderer.release();
	}

	/**
	 * Draws one frame for the current step, then advances step, settles the first exchange at step
	 * 10 and the reply at step 20.
	 */
	void updateFrame() {
		Point pos = new Point();

		if (game.battle.getMoveIndex(0) >= 0)
		{
			// The heal frames use the raw step, not step % 10, so they show only during the first
			// exchange (steps 0, 1, 2 and 4).
			if (game.mapRenderer.moveEffects[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).type][game.battle.getMoveIndex(0)] == 36)
			{
				switch (step)
				{
				case 0:
				case 4:
					// 1 - step / 10 puts the effect on the target (index 1) for steps 0–9 and on
					// the acting unit (index 0) for steps 10–19.
					GraphicsUtil.drawImageAnchored(positions[1 - step / 10].x, positions[1 - step / 10].y, effectImages[1], 100, 1, 3);
					break;
				case 1:
					GraphicsUtil.drawImageAnchored(positions[1 - step / 10].x, positions[1 - step / 10].y, effectImages[2], 100, 1, 3);
					break;
				case 2:
					GraphicsUtil.drawImageAnchored(positions[1 - step / 10].x, positions[1 - step / 10].y, effectImages[3], 100, 1, 3);
					break;
				}
			}
			else if (1 <= step % 10 && step % 10 <= 3)
			{
				GraphicsUtil.drawImageAnchored(positions[1 - step / 10].x, positions[1 - step / 10].y, effectImages[0], 100, 1, 3);
			}
		}
		else if (1 <= step % 10 && step % 10 <= 3)
		{
			GraphicsUtil.drawImageAnchored(positions[1 - step / 10].x, positions[1 - step / 10].y, effectImages[0], 100, 1, 3);
		}

		// Frames 4–9 of each exchange show the miss mark or the damage figure 20 pixels above the
		// unit being struck.
		if (4 <= step % 10 && step % 10 <= 10)
		{
			pos.x = positions[1 - step / 10].x;
			pos.y = positions[1 - step / 10].y - 20;
			if (game.battle.isMissed())
			{
				game.mapRenderer.drawMiss(pos.x, pos.y, step % 10 - 4);
			}
			else
			{
				if (step % 10 == 4)
				{
					// The hit sound plays only on frame 4, once per exchange.
					game.playSound(1, 50);
				}

				if (game.battle.getCritical())  //하만
					game.mapRenderer.drawCritical(pos.x, pos.y, step % 10 - 4);
				if (game.battle.getDefending())   //길들이기
					game.mapRenderer.drawTaming(pos.x, pos.y, step % 10 - 4);

				int digitCount = 0;  //숫자의 자리수
				// Counts the decimal digits of damage; the do-once loop gives 0 one digit, and 93
				// gives two.
				for (int rest = damage; ; )
				{
					rest /= 10;
					digitCount++;

					if (rest <= 0)
						break;
				}

				// Centres the number at 6 pixels per digit: two digits shift it 6 pixels to the
				// left.
				game.numbers.drawNumber(7, pos.x - digitCount * 6 / 2, pos.y - 10, damage, false, digitCount);

				if (game.battle.getMoveIndex(0) >= 0 && game.mapRenderer.moveEffects[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).type][game.battle.getMoveIndex(0)] == 36)  //화공
				{
					if (step % 10 > 6)
					{
						// The two side sprites start after frame 6 and rise one pixel per frame, 8
						// pixels to the left and right of the number.
						GraphicsUtil.drawImageAnchored(pos.x - 8, pos.y - 10 - step % 10, effectImages[4], 100, 1, 3);
						GraphicsUtil.drawImageAnchored(pos.x + 8, pos.y - 10 - step % 10, effectImages[5], 100, 1, 3);
					}
				}
			}
		}

		// Frames are drawn before step moves on, so the checks below see the step that comes next.
		step++;

		// Step 10: the first exchange is applied, and then the reply is rolled and its damage
		// worked out.
		if (step == 10)
		{
			int[] damageFactors = new int[6];
			for (int i = 0; i < 6; i++)
				damageFactors[i] = 0;

			if (game.getState() == 6 || (game.getState() == 7 && game.battle.isCounterAttack())) //공격이면
			{
				// The acting player unit pays the move's column-2 value out of its stat 1.
				game.playerUnits.setStat(game.battle.getUnitIndex(0), 1, game.playerUnits.getStat(game.battle.getUnitIndex(0), 1) - game.mapRenderer.moveStats[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).type][game.battle.getMoveIndex(0)][2]);
				if (game.mapRenderer.moveStats[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).type][game.battle.getMoveIndex(0)][4] == 36 )
					game.playerUnits.setStat(game.battle.getUnitIndex(1), 0, game.playerUnits.getStat(game.battle.getUnitIndex(1), 0) + damage);

				if (game.mapRenderer.moveStats[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).type][game.battle.getMoveIndex(0)][4] == 36)
				{
					damageFactors[0] = game.mapRenderer.moveStats[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).type][game.battle.getMoveIndex(0)][0];		//기본대미지
					damageFactors[1] = game.playerUnits.getStat(game.battle.getUnitIndex(0), 2);			//장군숙련도
					if (game.map.getTerrainAttr(game.playerUnits.getUnit(game.battle.getUnitIndex(0)).position, 3) == 1)		//장군특성이면
						damageFactors[2] = game.map.getTerrainAttr(game.playerUnits.getUnit(game.battle.getUnitIndex(0)).position, 4);
					damageFactors[0] += damageFactors[0] * (damageFactors[1] + damageFactors[2]) / 100;
					// Also raises the friendly target's stat 1 by its maximum times the boosted
					// base over 100.
					game.playerUnits.setStat(game.battle.getUnitIndex(1), 1, game.playerUnits.getStat(game.battle.getUnitIndex(1), 1) + game.playerUnits.getMaxStat(game.battle.getUnitIndex(1), 1) * damageFactors[0] / 100);  //화공계산
				}
				else
				{
					game.enemyUnits.setStat(game.battle.getUnitIndex(1), 0, game.enemyUnits.getStat(game.battle.getUnitIndex(1), 0) - damage);
				}

				// There is no reply when the target evades, tames or dies, or when the move is
				// kind 36; the battle ends at this step.
				if (game.battle.getEvading() || game.battle.getDefending()
					|| game.enemyUnits.getStat(game.battle.getUnitIndex(1), 0) <= 0
					|| (game.mapRenderer.moveEffects[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).type][game.battle.getMoveIndex(0)] == 36))
				{
					releaseImages();
					// Sets the current state again before returning, so no reply frames are drawn.
					game.setState(game.getState());
					return;
				}
			}
			else
			{
				game.enemyUnits.setStat(game.battle.getUnitIndex(1), 1, game.enemyUnits.getStat(game.battle.getUnitIndex(1), 1) - game.mapRenderer.moveStats[game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).type][game.battle.getMoveIndex(1)][2]);
				game.playerUnits.setStat(game.battle.getUnitIndex(0), 0, game.playerUnits.getStat(game.battle.getUnitIndex(0), 0) - damage);
				// An enemy of type 13 sets siegeAttack only if it is still alive after striking,
				// and then its stat 0 is forced to 0.
				if (game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).type == 13) //적이 공성무기일 때
				{
					game.enemyUnits.siegeAttack = false;
					if (game.enemyUnits.getStat(game.battle.getUnitIndex(1), 0) > 0)
					{
						game.enemyUnits.siegeAttack = true; //인정사정 없이 공격
					}
					game.enemyUnits.setStat(game.battle.getUnitIndex(1), 0, 0);
				}

				if (game.battle.getEvading() || game.battle.getDefending() || game.playerUnits.getStat(game.battle.getUnitIndex(0), 0) <= 0
					|| game.enemyUnits.getStat(game.battle.getUnitIndex(1), 0) <= 0)
				{
					releaseImages();
					game.setState(game.getState());
					// After a battle ends, map 20 after a march moves to state 13, and the listed
					// maps move to state 5 once the turn is over.
					if (game.map.getNumber() == 20 && game.campaign.wasMarching())      //산악행군이면서 이전에 행군
						game.setState(13);					  //적지행군
					else if ((game.map.getNumber() == 5 || game.map.getNumber() == 11 || game.map.getNumber() == 15 || game.map.getNumber() == 26
						|| game.map.getNumber() == 27 || game.map.getNumber() == 37 || game.map.getNumber() == 41 || game.map.getNumber() == 44
						|| game.map.getNumber() == 45 || game.map.getNumber() == 46 || game.map.getNumber() == 49 || game.map.getNumber() == 52)
							&& game.campaign.isTurnOver())      //전투와 관련된
						game.setState(5);
					return;
				}
			}

			// Flags from the first exchange are cleared before the reply is rolled.
			game.battle.setMissed(false);
			game.battle.setCritical(false);

			if (game.getState() == 6 || (game.getState() == 7 && game.battle.isCounterAttack())) //공격이면
			{
				// randomInt(100) is taken as a roll from 0 to 99, so a hit chance of 70 means
				// rolls 0–69 hit.
				if (GraphicsUtil.randomInt(100) >= game.battle.getHitChance(1))
					game.battle.setMissed(true);
				// Critical chance is stat 6 plus column 7 of the move's entry.
				if (GraphicsUtil.randomInt(100) < game.playerUnits.getStat(game.battle.getUnitIndex(0), 6) + game.mapRenderer.moveStats[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).type][game.battle.getMoveIndex(0)][7])
					game.battle.setCritical(true);
			}
			else
			{
				if (GraphicsUtil.randomInt(100) >= game.battle.getHitChance(0))
					game.battle.setMissed(true);
				if (GraphicsUtil.randomInt(100) < game.enemyUnits.getStat(game.battle.getUnitIndex(1), 6) + game.mapRenderer.moveStats[game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).type][game.battle.getMoveIndex(1)][7])
					game.battle.setCritical(true);
			}

			if (game.battle.isMissed())
			{
				damage = 0;
			}
			else
			{
				// The roles turn around for the reply: after an enemy strike the player unit
				// strikes back, and after a player strike the enemy strikes back.
				if (game.getState() != 6 && (game.getState() != 7 || !game.battle.isCounterAttack())) //방어이면
				{
					damageFactors[0] = game.mapRenderer.moveStats[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).type][game.battle.getMoveIndex(0)][0];	 //기본대미지
					damageFactors[1] = game.playerUnits.getStat(game.battle.getUnitIndex(0), 2);		 //장군숙련도
					if (game.map.getTerrainAttr(game.playerUnits.getUnit(game.battle.getUnitIndex(0)).position, 3) == 1) //장군특성이면
						damageFactors[2] = game.map.getTerrainAttr(game.playerUnits.getUnit(game.battle.getUnitIndex(0)).position, 4);
					damageFactors[3] = game.enemyUnits.getStat(game.battle.getUnitIndex(1), 3);	   //사병숙련도
					if (game.map.getTerrainAttr(game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).position, 3) == 2)  //사병특성이면
						damageFactors[4] = game.map.getTerrainAttr(game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).position, 4);
					damageFactors[5] = game.battle.getDefending() ? 30 : 0;	   //길들이기인가
				}
				else //공격이면
				{
					if (game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).type == 13) //적이 공성무기일 때
					{
						damageFactors[0] = game.playerUnits.getMaxStat(game.battle.getUnitIndex(0), 0) / 2;
					}
					else
					{
						damageFactors[0] = game.mapRenderer.moveStats[game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).type][game.battle.getMoveIndex(1)][0];  //기본대미지
					}
					damageFactors[1] = game.enemyUnits.getStat(game.battle.getUnitIndex(1), 2);	 //장군숙련도
					if (game.map.getTerrainAttr(game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).position, 3) == 1)  //장군특성이면
						damageFactors[2] = game.map.getTerrainAttr(game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).position, 4);
					damageFactors[3] = game.playerUnits.getStat(game.battle.getUnitIndex(0), 3);	   //사병숙련도
					if (game.map.getTerrainAttr(game.playerUnits.getUnit(game.battle.getUnitIndex(0)).position, 3) == 2)	 //사병특성이면
						damageFactors[4] = game.map.getTerrainAttr(game.playerUnits.getUnit(game.battle.getUnitIndex(0)).position, 4);
					damageFactors[5] = game.battle.getDefending() ? 30 : 0;   //길들이기인가
				}
		
				damage = damageFactors[0] + damageFactors[0] * (damageFactors[1] + damageFactors[2]) / 100;
				damage -= damage * (damageFactors[3] + damageFactors[4] + damageFactors[5]) / 100;
				
				if (game.battle.getCritical())
					damage += damage * 30 / 100;
				
				if (damage <= 0)
					damage = 50;
			}
		}

		//전투를 끝내고 사상자 유무를 계산
		if (step >= 20)
		{
			// Step 20 applies the reply to the side that took it and charges the replying unit its
			// move cost, using the same rules as at step 10.
			if (game.getState() != 6 && (game.getState() != 7 || !game.battle.isCounterAttack())) //방어이면
			{
				game.playerUnits.setStat(game.battle.getUnitIndex(0), 1, game.playerUnits.getStat(game.battle.getUnitIndex(0), 1) - game.mapRenderer.moveStats[game.playerUnits.getUnit(game.battle.getUnitIndex(0)).type][game.battle.getMoveIndex(0)][2]);
				game.enemyUnits.setStat(game.battle.getUnitIndex(1), 0, game.enemyUnits.getStat(game.battle.getUnitIndex(1), 0) - damage);
			}
			else
			{
				game.enemyUnits.setStat(game.battle.getUnitIndex(1), 1, game.enemyUnits.getStat(game.battle.getUnitIndex(1), 1) - game.mapRenderer.moveStats[game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).type][game.battle.getMoveIndex(1)][2]);
				game.playerUnits.setStat(game.battle.getUnitIndex(0), 0, game.playerUnits.getStat(game.battle.getUnitIndex(0), 0) - damage);
				if (game.enemyUnits.getUnit(game.battle.getUnitIndex(1)).type == 13) //적이 공성무기일 때
				{
					game.enemyUnits.siegeAttack = false;
					if (game.enemyUnits.getStat(game.battle.getUnitIndex(1), 0) > 0)
					{
						game.enemyUnits.siegeAttack = true; //인정사정 없이 공격
					}
					game.enemyUnits.setStat(game.battle.getUnitIndex(1), 0, 0);
				}
			}

			// The battle always ends here; the same map-based state changes as at step 10 follow.
			releaseImages();
			game.setState(game.getState());
			if (game.map.getNumber() == 20 && game.campaign.wasMarching())	//산악행군이면서 이전에 행군
				game.setState(13);				  //적지행군
			else if ((game.map.getNumber() == 5 || game.map.getNumber() == 11 || game.map.getNumber() == 15 || game.map.getNumber() == 26
				|| game.map.getNumber() == 27 || game.map.getNumber() == 37 || game.map.getNumber() == 41 || game.map.getNumber() == 44
				|| game.map.getNumber() == 45 || game.map.getNumber() == 46 || game.map.getNumber() == 49 || game.map.getNumber() == 52)
					&& game.campaign.isTurnOver())	  //전투와 관련된
				game.setState(5);
		}
	}

	void setTarget(int target)
	{
		this.target = target;
	}

	/** The preview's line on the coming exchange: who strikes first. */
	void drawInfo()
	{
		// The label is "COUNTER" only when the battle is a counterattack; it is drawn 60 pixels
		// below the screen centre in colour (255, 230, 80).
		game.text.drawText(game.getCenter().x, game.getCenter().y + 60, game.battle.isCounterAttack() ? "COUNTER" : "", 17, 255, 230, 80, false, 0, 0, 0);
	}
}
