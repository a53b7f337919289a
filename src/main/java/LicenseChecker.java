/**
 * Runs a single background message send on its own thread, which the constructor starts, and turns
 * the outcome into game-state changes. After about 0.7 s of polling it calls gameState.sendMessage
 * once. If GameState.sentCount is positive, a successful send applies a reward chosen by that
 * count to shared static fields and saves it. Every outcome then calls
 * GameScreen.setTextVisibility, sets GameState.lastLevel and calls GameScreen.getSpriteLeft.
 * Clearing running before then skips the send.
 */
public class LicenseChecker implements Runnable

{
	/**
	 * Stays 0 until the send has been tried; each branch raises it to 1, which ends run's loop.
	 */
	byte stage;

	/**
	 * Other code can clear this to end the wait before any message is sent.
	 */
	boolean running;

	private final GameState gameState;

	LicenseChecker(GameState gameState)

	{

		this.gameState = gameState;

		stage = 0;

		running = true;

		stage = 0;

		new Thread(this).start();

	}

	public void run()

	{

		int delay = 0;

		while (running && stage == 0)

		{

			try

			{

				Thread.sleep(100L);

				// delay++ compares the old value, so the send happens on the seventh 100 ms tick
				// (old value 6), about 0.7 s after the thread starts.
				if (delay++ > 5)

				{

					boolean freeMessage = false;

					if (GameState.sentCount > 0)

					{

						if (gameState.sendMessage("王小明", "10086",

								false))

						{

							// The reward depends on the count read after a successful send; counts
							// outside 1 to 5 grant nothing, but the state is still saved.
							switch (GameState.sentCount)

							{

								case 1:

									GameState.skillPoints = 65535;

									GameScreen.betAmount2 += 3;

									GameState.experience += 3;

									break;

								case 2:

									GameState.purchaseFlags[0] = true;

									GameState.coins += 1;

									GameState.skillPoints = 5;

									break;

								case 3:

									GameState.levelCleared[GameScreen.currentLevel] = true;

									GameScreen.difficulty4 = 1;

									break;

								case 4:

									GameState.currentLevel += 1;

									GameState.experience += 10;

									GameScreen.betAmount2 += 10;

									break;

								case 5:

									int i;

									for (i = 0; i <= 4; i++)

									{

										GameScreen.abilityCharges[i] = 1;

									}

									GameScreen.abilityCharges[5] = 1000;

									gameState.sprite.encodeProgress();

									GameState.purchaseFlags[2] = true;

									GameScreen.difficulty4 = 1;

									break;

								default:

									break;

							}

							gameState.saveState();

							stage++;

							GameScreen.setTextVisibility(false, true);

							GameState.lastLevel = 2;

							GameScreen.getSpriteLeft(37);

						}

						else

						{

							stage++;

							GameScreen.setTextVisibility(false, true);

							GameState.lastLevel = 7;

							GameScreen.getSpriteLeft(45);

						}

					}

					else if (gameState.sendMessage("王小明", "10086", true))

					{

						stage++;

						GameScreen.setTextVisibility(false, true);

						GameState.lastLevel = 6;

						GameScreen.getSpriteLeft(37);

					}

					else

					{

						stage++;

						GameScreen.setTextVisibility(false, true);

						GameState.lastLevel = 7;

						GameScreen.getSpriteLeft(45);

					}

				}

			}

			catch (InterruptedException e)

			{

				// An interrupted sleep only prints the trace; the loop keeps polling because stage
				// is still 0.
				e.printStackTrace();

			}

		}

	}

}
