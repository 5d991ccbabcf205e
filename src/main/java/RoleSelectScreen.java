/*
 * Runs the title menu and the role selection steps of a MIDP game. handleKey turns key presses
 * into state changes or into commands posted through GameCore. pollState feeds queued strings to
 * handleCommand, and paint draws whichever step is current. The state field picks the step: 0 is
 * the animated title menu, 60 the gender choice, 80 the role list, 90 the enter-or-delete choice,
 * -2 after that choice is sent, and 110 after a new name is posted. cursor is shared by every
 * step, and the "setted" reply still reads the title-menu value it held. Sprite positions live in
 * spriteOffsets, and every paint of the title moves them, so drawing also advances the animation.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The title menu and the role screens.
public final class RoleSelectScreen implements Screen {

	/**
	 * Drawn at a y that moves down 20 pixels for each title-menu cursor step.
	 */
	public Image				cursorImage;

	/**
	 * Its width and height anchor the whole title-menu block to the bottom right corner.
	 */
	public Image				buttonImage;
	/**
	 * Drawn above the buttons in place of quickImage when quickImage was not loaded.
	 */
	public Image				maskImage;
	public Image				cloudBackImage;
	public Image				waterImage;
	public Image				water2Image;
	public Image				shipImage;
	public Image				sprayImage;
	public Image				spray2Image;
	public Image				flagImage;
	public Image				seagullImage;
	public Image				peopleImage;
	public Image				logoImage;

	/**
	 * animPhase, animSpeed, animOffset and animFlip hold the state of animateDrift alone.
	 */
	public int					animPhase;
	public int					animSpeed;
	public int					animOffset;
	public boolean				animFlip;

	/**
	 * Holds x at index 2*slot and y at 2*slot+1 for 15 slots: 0-1 clouds, 2-3 water, 4-5 front
	 * water, 6 ship, 7 spray, 8-9 flags, 10-12 gulls, 13 people.
	 */
	public int[]				spriteOffsets;
	public int					state;
	public Image				quickImage;
	public int					cursor;

	/**
	 * Three slots, filled front to back by addRole. resetRoleList and loadRoleList each replace
	 * the whole array.
	 */
	public AnimationSet[]		roles;

	/**
	 * Index 0 and 1 label roles[0] and roles[1] as filled by resetRoleList, figure "54" then "53".
	 */
	public String[]			genderLabels;
	public String[]			roleNames;
	/**
	 * Number of selectable rows in state 80, including one empty "new role" row when fewer than
	 * three roles exist.
	 */
	public int					roleCount;
	/**
	 * Zero-based index, sent one-based in the "sel" and "del" commands.
	 */
	public int					selectedRole;
	public String				selectedRoleId;
	public String				newRoleName;
	/**
	 * The last role-list reply, kept so the back key in state 60 can rebuild the list.
	 */
	public String				savedContent;
	/**
	 * Set from the length of the create reply. When true, FIRE in state 60 posts the figure name
	 * at once instead of asking for a role name.
	 */
	public boolean				hasExistingRole;

	/**
	 * Every image is read for its size right away, so each getImage here must return an image for
	 * the offsets to be computed.
	 */
	public RoleSelectScreen() {
		genderLabels = new String[] { "女性", "男性" };
		spriteOffsets = new int[30];
		animPhase = -10;
		animSpeed = 1;
		animOffset = 0;
		animFlip = false;
		GameCore.dialog.cacheCleared = false;
		final String user = GameCore.getSetting("usr");
		if (user != null && user.charAt(0) != '\u001f') {
			quickImage = GameCore.getImage("quick");
		}
		roles = new AnimationSet[3];
		cursorImage = GameCore.getImage("zibei");
		buttonImage = GameCore.getImage("anniu");
		maskImage = GameCore.getImage("mian");
		cloudBackImage = GameCore.getImage("cgBack");
		waterImage = GameCore.getImage("cgWater");
		water2Image = GameCore.getImage("cgWater2");
		shipImage = GameCore.getImage("cgShip");
		sprayImage = GameCore.getImage("cgSpray");
		spray2Image = GameCore.getImage("cgSpray2");
		flagImage = GameCore.getImage("cgFlag");
		seagullImage = GameCore.getImage("cgSeagull");
		peopleImage = GameCore.getImage("cgPeople");
		logoImage = GameCore.getImage("logo");
		// Each scrolling layer uses two slots, one starting at 0 and one a full image width to the
		// left. Together they tile side by side as both move right.
		spriteOffsets[0] = 0;
		spriteOffsets[1] = -5;
		spriteOffsets[2] = -cloudBackImage.getWidth();
		spriteOffsets[3] = -5;
		spriteOffsets[4] = 0;
		spriteOffsets[5] = GameCore.screenHeight - waterImage.getHeight() - 5;
		spriteOffsets[6] = -waterImage.getWidth();
		spriteOffsets[7] = GameCore.screenHeight - waterImage.getHeight() - 5;
		spriteOffsets[12] = GameCore.screenWidth - shipImage.getWidth() + 90;
		spriteOffsets[13] = GameCore.screenHeight - shipImage.getHeight();
		spriteOffsets[26] = 22;
		spriteOffsets[27] = GameCore.screenHeight - shipImage.getHeight() / 2 - 18;
		// Both flags start 100 pixels past the right edge.
		spriteOffsets[16] = GameCore.screenWidth + 100;
		spriteOffsets[17] = GameCore.screenHeight - shipImage.getHeight() - 18;
		spriteOffsets[18] = GameCore.screenWidth + 100;
		spriteOffsets[19] = GameCore.screenHeight - 175;
		spriteOffsets[20] = 50;
		spriteOffsets[21] = GameCore.screenHeight / 2 - 30;
		spriteOffsets[22] = GameCore.screenWidth - 70;
		spriteOffsets[23] = GameCore.screenHeight / 2 - 70;
		spriteOffsets[24] = 30;
		spriteOffsets[25] = 30;
		spriteOffsets[14] = GameCore.screenWidth - shipImage.getWidth() + 110;
		spriteOffsets[15] = GameCore.screenHeight + 12;
		spriteOffsets[8] = 0;
		spriteOffsets[9] = GameCore.screenHeight - water2Image.getHeight() + 15;
		spriteOffsets[10] = -water2Image.getWidth();
		spriteOffsets[11] = GameCore.screenHeight - water2Image.getHeight() + 15;
	}

	// Handles the keys.
	public final int handleKey(final int keyCode) {
		// Every path returns -1000, so the return value carries no result from this screen. Raw
		// codes -6 and -7 are tested next to the routed action: -6 acts like FIRE, and -7 steps
		// back.
		String s = null;
		if (keyCode == -1000) {
			return -1000;
		}
		final int action = GameCore.routeKey(keyCode);
		// State 0 is the six-item title menu; the cursor wraps in 0..5.
		if (state == 0) {
			if (action == Canvas.LEFT || action == Canvas.UP) {
				--cursor;
				if (cursor < 0) {
					cursor = 5;
				}
			} else if (action == Canvas.RIGHT || action == Canvas.DOWN) {
				++cursor;
				if (cursor > 5) {
					cursor = 0;
				}
			} else if (action == Canvas.FIRE || keyCode == -6) {
				// Items 0 to 2 first pass a one-time user-agent and network check and then show
				// the settings notice. The chosen item is acted on only when the notice's "setted"
				// reply arrives.
				if (cursor < 3) {
					// The check runs only while setting "105" is absent. When the platform
					// property is "j2me", detection is called with "simulator" and no network test
					// runs.
					if (GameCore.getSetting("105") == null) {
						if ("j2me".equals(System.getProperty("microedition.platform"))) {
							GameCore.detectUserAgent("simulator");
						} else if (GameCore.getSetting("ua_finish") == null) {
							int testType = -1;
							// Tokenizer keeps its state statically: start sets up the string, and
							// next walks its "."-separated fields.
							Tokenizer.start(GameCore.detectUserAgent(null), 0, ".");
							int i = 0;
							String token = null;
							// The loop ends holding the fifth token with i == 5, or with i below 5
							// once the tokens run out. Example: "a.b.c.d.123456789012" leaves
							// token "123456789012", which is 12 characters and starts with "1", so
							// testType becomes -2 and no test runs.
							while ((token = Tokenizer.next()) != null && ++i != 5) {
							}
							// No network test when the 5th token starts with "1" and is 11 or more
							// characters long.
							if (i == 5 && token.length() > 10 && token.startsWith("1")) {
								testType = -2;
							}
							if (testType == -1) {
								// ua_ed0 is checked last, so test 0 wins over test 1 when both
								// records are missing. If both exist, testType stays -1 and no test
								// runs.
								if (GameCore.getSetting("ua_ed1") == null) {
									testType = 1;
								}
								if (GameCore.getSetting("ua_ed0") == null) {
									testType = 0;
								}
							}
							if (testType >= 0) {
								// Clears the dialog's queued messages before showing the test
								// notice.
								GameCore.dialog.waiting = false;
								GameCore.dialog.messages.removeAllElements();
								GameCore.dialog.showPmgLine(new StringBuffer().append(new StringBuffer().append("<pmg(i)(c:[\u001baa]\u786e\u5b9a|)>")
										.append("{link}\u7f51\u7edc\u6d4b\u8bd5\u001d   \u7b2c\u4e00\u6b21\u542f\u52a8\u5ba2\u6237")
										.append("\u7aef\u9700\u8981\u505a\u7f51\u7edc\u6d4b\u8bd5\u3002\u8be5").append("\u8fc7\u7a0b\u6700\u591a\u6301\u7eed20\u79d2\u3002")
										.toString()).append('\u001a').append("   {:-)}\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002")
										.toString());
								ConnectionManager.startNetworkTest(testType, null);
								// Sets pendingState to 1 and returns at once; the menu action
								// resumes when "<r>finish_getua" arrives in handleCommand.
								GameCore.pendingState = 1;
								return -1000;
							}
						}
					}
					// Reached when no network test is needed, or once "105" or "ua_finish" is set.
					showSettingsInfo();
				} else if (cursor == 3) {
					// Builds five "[j]" entries after a header. The menu opens with
					// GameCore.connectionType selected, and its reply is tagged "<setting".
					// handleCommand returns 0 for that tag, so the reply stays queued.
					s = "请设置网络。尝试以下各种连接方式，无任何额外费用";
					final String[] connectionNames = { "网络A", "网络B", "高速1", "高速2", "设置说明" };
					for (int j = 0; j < connectionNames.length; ++j) {
						s = new StringBuffer().append(s).append('|').append('[').append(j).append(']')
								.append('\u001b').append('9').append(connectionNames[j]).toString();
					}
					GameCore.dialog.showDialog(new StringBuffer().append("<menu(bg)(sel:").append(GameCore.connectionType).append(')')
							.append("(x:\u001b<setting)>").append('\u001b').append('9').append(s).toString());
				} else if (cursor == 4) {
					// The help bytes pass through prepareResource with the low byte of their
					// length before UTF-8 decoding. The first decoded character is then dropped.
					final byte[] helpData = GameCore.readResource("/csys/help.dat");
					GameCore.prepareResource(helpData, (byte) (helpData.length & 0xFF));
					try {
						s = new String(helpData, "UTF-8");
						final String help = s.substring(1);
						GameCore.dialog.showDialog(new StringBuffer()
								.append("<pmg(i)(c:[\u001b ]\u786e\u5b9a|)>\u5e2e\u52a9\u4fe1\u606f\u001d").append(help)
								.toString());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (cursor == 5) {
					new AboutScreen();
				}
			}
		}
		// 60: the role's gender
		else if (state == 60) {
			if (action == Canvas.UP || action == Canvas.DOWN) {
				// There are only two genders, so the cursor flips between 0 and 1.
				cursor = 1 - cursor;
			} else if (keyCode == -6 || action == Canvas.FIRE) {
				// The figure's name becomes the id later sent as "<create>id:name".
				selectedRoleId = roles[cursor].name;
				if (hasExistingRole) {
					GameCore.postCommand(selectedRoleId);
					GameCore.pendingState = 1;
				} else {
					GameCore.postCommand("\u001b<input(x:\u001b<name)(8)>\u89d2\u8272\u540d\u5b57\uff082-4\u4e2a\u6c49\u5b57\uff09");
				}
			} else if (keyCode == -7 && savedContent != null) {
				loadRoleList(savedContent);
			}
		// 80: the role list
		} else if (state == 80) {
			// Wraps over roleCount rows, which includes the "new role" row.
			if (action == Canvas.UP) {
				--cursor;
				if (cursor < 0) {
					cursor = roleCount - 1;
				}
			} else if (action == Canvas.DOWN) {
				++cursor;
				if (cursor >= roleCount) {
					cursor = 0;
				}
			} else if (keyCode == -6 || action == Canvas.FIRE) {
				// The empty row leads to the gender choice for a new role.
				if (roleNames[cursor] == null) {
					resetRoleList();
				} else {
					selectedRole = cursor;
					state = 90;
					cursor = 0;
				}
			} else if (keyCode == -7) {
				// Going back clears login progress and returns to the title menu.
				GameCore.loginText = "";
				GameCore.loginStep = 0;
				state = 0;
			}
		} else if (state == 90) {
			if (action == Canvas.UP || action == Canvas.DOWN) {
				if (cursor == 0) {
					cursor = 1;
				} else {
					cursor = 0;
				}
			} else if (keyCode == -6 || action == Canvas.FIRE) {
				if (cursor == 0) {
					// Role numbers go out one-based, so slot 0 is sent as "sel 1".
					GameCore.postCommand(new StringBuffer().append("sel ").append(selectedRole + 1).toString());
					GameCore.pendingState = 1;
				} else {
					GameCore.postCommand(new StringBuffer().append("del ").append(selectedRole + 1).toString());
					GameCore.pendingState = 1;
				}
				// No key branch handles state -2, so keys do nothing while paint keeps showing the
				// choice.
				state = -2;
			} else if (keyCode == -7) {
				state = 80;
				cursor = 0;
			}
		}
		return -1000;
	}

	/**
	 * Offers each String element to handleCommand, and array elements are never handled and stay
	 * queued. A result of 0 leaves the element and moves on. A nonzero result removes it at the
	 * same index, so the next element slides into place without advancing i. Since handleCommand
	 * returns only 0 or 1, this method returns 0 every time.
	 */
	public final byte pollState(final Vector queue) {
		int i = 0;
		while (i < queue.size()) {
			final Object element = queue.elementAt(i);
			byte result = 0;
			if (!element.getClass().isArray()) {
				result = handleCommand((String) element);
			}
			if (result != 0) {
				// Handling may already have changed the queue, so the size is checked again
				// before removing.
				if (queue.size() > i) {
					queue.removeElementAt(i);
				}
				if (result < 0) {
					return result;
				}
			} else {
				++i;
			}
		}
		return 0;
	}

	/**
	 * The labelled blocks route by prefix. "break handled" ends with 1, meaning consumed. "break
	 * logon" jumps to credential parsing, and any other prefix returns 0 so the string stays
	 * queued.
	 */
	private byte handleCommand(final String s) {
		handled:
		{
			logon:
			{
				String form = null;
				if (s.startsWith("setted")) {
					// "setted" is the reply to the settings notice. cursor still holds the
					// title-menu item (0..2) chosen before the notice, and that item decides the
					// next step.
					if (cursor == 0) {
						// Item 0 queues the stored "borough" setting as the next message.
						GameCore.messageQueue.addElement(GameCore.getSetting("borough"));
					} else if (cursor == 1) {
						// Item 1 builds a two-field input form, prefilled with the stored user and
						// password when a usable user exists. Its reply comes back starting with
						// "<logon".
						form = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u5e10\u53f7";
						final String user = GameCore.getSetting("usr");
						final String password = GameCore.getSetting("pwd");
						if (user != null && user.charAt(0) != '\u001f') {
							form = new StringBuffer().append(form).append('\u001d').append(user).append(new StringBuffer()
									.append('\u001e').append("\u60a8\u7684\u5bc6\u7801").append('\u001d').toString()).append(password).toString();
						} else {
							form = new StringBuffer().append(form).append('\u001e').append("\u60a8\u7684\u5bc6\u7801")
									.toString();
						}
						form = new StringBuffer().append(form).append('\u001f').append("\u5982\u679c\u8f93\u5165\u4e0d\u5b8c\u6574\uff0c\u5c06\u8fd4\u56de\u5c01\u9762").toString();
						GameCore.messageQueue.addElement(form);
					} else if (cursor == 2) {
						// Item 2 opens a page through platformRequest and clears running. If an
						// exception is thrown, running stays unchanged.
						try {
							final String siteUrl = "http://game.example";
							GameCore.midlet.platformRequest(siteUrl);
							GameCore.running = false;
						} catch (Exception ex) {
						}
					}
					break handled;
				}
				if (s.startsWith("<logon")) {
					break logon;
				}
				if (s.startsWith("<r>charset")) {
					// The role-list reply resets the cursor, loads the list and sets pendingState
					// to -1.
					cursor = 0;
					loadRoleList(s);
					GameCore.pendingState = -1;
					break handled;
				}
				if (s.startsWith("<r>finish_getua")) {
					// Resumes the title-menu action held back while the network test ran.
					showSettingsInfo();
					break handled;
				}
				if (s.startsWith("<r>create")) {
					resetRoleList();
					GameCore.pendingState = -1;
					// A reply longer than 10 characters sets the flag. Example: "<r>create" alone
					// is 9 characters, which gives false.
					hasExistingRole = (s.length() > 10);
					break handled;
				}
				if (s.startsWith("<name")) {
					if (s.length() > 5) {
						// The text after the 5-character prefix is the new name. State 110 keeps
						// the figures on screen while the create command is pending. An empty name
						// goes back to the gender choice.
						newRoleName = s.substring(5);
						GameCore.postCommand(new StringBuffer().append("<create>").append(selectedRoleId).append(':')
								.append(newRoleName).toString());
						state = 110;
						GameCore.pendingState = 1;
					} else {
						resetRoleList();
					}
					break handled;
				} else {
					return 0;
				}
			}
			final int separator = s.indexOf('\u001e');
			final String user = s.substring(6, separator);
			final String password = s.substring(separator + 1);
			if (user.length() == 0 || password.length() == 0) {
				state = 0;
			} else {
				GameCore.writeRecord("usr", user);
				GameCore.writeRecord("pwd", password);
				GameCore.messageQueue.addElement(GameCore.getSetting("borough"));
			}
		}
		return 1;
	}

	private void showSettingsInfo() {
		// Any connectionType outside 0..4 is set to 2 before it indexes the five-entry name array.
		if (GameCore.connectionType < 0 || GameCore.connectionType > 4) {
			GameCore.connectionType = 2;
		}
		// The notice's confirm button replies "setted", which handleCommand uses to act on the
		// saved title-menu item.
		final StringBuffer sb = new StringBuffer(
				new StringBuffer().append("<pmg(i)(c:[\u001bsetted]\u786e\u5b9a|)>").append("\u8bbe\u7f6e\u4fe1\u606f\u001d").toString());
		// Stored credentials are listed only when quickImage was loaded, that is, when a usable
		// stored user exists.
		if (quickImage != null) {
			sb.append("\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f:").append(GameCore.getSetting("usr")).append('\u001a');
			sb.append("\u60a8\u5f53\u524d\u7684\u5bc6\u7801\u662f:").append(GameCore.getSetting("pwd")).append('\u001a');
		}
		final String[] connectionNames = { "网络A", "网络B", "高速1", "高速2", "高速1" };
		sb.append("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f:").append(connectionNames[GameCore.connectionType]);
		sb.append(
				"\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f,\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");
		sb.append(
				"\u001a\u001b1  \u6bcf\u5468\u4e00\u4e0a\u5348\u001b9\u4e3a\u4f8b\u884c\u505c\u673a\u7ef4\u62a4\u65f6\u95f4\uff0c\u5982\u679c\u65e0\u6cd5\u767b\u9646\uff0c\u8bf7\u6362\u4e2a\u65f6\u95f4\u518d\u8bd5");
		sb.append(
				"\u3002\u001a  \u5f53\u7cfb\u7edf\u8ba9\u60a8\u9009\u62e9\u8054\u7f51\u65b9\u5f0f\u65f6\uff0c\u6211\u4eec\u63a8\u8350\u60a8\u4f7f\u7528\u001b1\u79fb\u52a8\u68a6\u7f51\u001b9\u6216\u001b1CMWAP\u001b9");
		sb.append("\u8054\u7f51\u65b9\u5f0f\u8fdb\u884c\u6e38\u620f\u3002");
		// Queued on messageQueue rather than drawn here.
		GameCore.messageQueue.addElement(sb.toString());
	}

	// Loads the figure and puts it in the first empty slot of roles.
	private void addRole(final String s) {
		// If all three slots are full, the loaded animation is dropped.
		final AnimationSet animation = GameCore.loadAnimation(s);
		for (int i = 0; i < roles.length; ++i) {
			if (roles[i] == null) {
				roles[i] = animation;
				break;
			}
		}
	}

	// Fills roles with the two gender figures and shows the gender choice.
	private void resetRoleList() {
		// A fresh array is created, so any figures from an earlier role list are discarded.
		roles = new AnimationSet[3];
		addRole("54");
		addRole("53");
		cursor = 0;
		state = 60;
	}

	/**
	 * Splits the reply from index 11 on "|[" and keeps at most three tokens that have a colon at
	 * index 3 or later. Characters 3 up to the colon give the figure id, and the text after the
	 * colon is the name paint shows. Example: token "ab=54:Hero" loads figure "54" and shows
	 * "Hero".
	 */
	private void loadRoleList(final String savedContent) {
		this.savedContent = savedContent;
		roleNames = new String[3];
		roles = new AnimationSet[3];
		int i = 0;
		String token = null;
		Tokenizer.start(savedContent, 11, "|[");

		while (i < roleNames.length && (token = Tokenizer.next()) != null) {
			final int colon = token.indexOf(":");
			if (colon < 3) {
				// Tokens with no colon (indexOf gives -1) or a colon before index 3 are skipped
				// without using a slot.
				continue;
			}
			roleNames[i] = token;
			addRole(token.substring(3, colon));
			++i;
		}
		// With fewer than three roles one extra row is counted for "new role", so an empty list
		// still gives roleCount 1.
		if (i >= 3) {
			roleCount = 3;
		} else {
			roleCount = i + 1;
		}
		cursor = 0;
		state = 80;
	}

	private static void drawHighlight(final Graphics graphics, final int x, final int y, final int width, final int color) {
		// The clip stays set to the bar's rectangle when this returns.
		graphics.setClip(x, y, width, GameCore.lineHeight);
		graphics.setColor(color);
		graphics.fillRoundRect(x, y, width, GameCore.lineHeight, 3, 3);
	}

	// Draws the screen.
	public final void paint(final Graphics graphics) {
		// State 0 draws the title scene and returns early, so soft keys appear only on the other
		// states.
		graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		if (state == 0) {
			drawBackground(graphics);
			// The cursor's y steps 20 pixels per item from the top of the button block.
			graphics.drawImage(cursorImage, GameCore.screenWidth - buttonImage.getWidth() - 29,
					GameCore.screenHeight - buttonImage.getHeight() - maskImage.getHeight() - 15 + cursor * 20, Graphics.TOP | Graphics.LEFT);
			if (quickImage != null) {
				graphics.drawImage(quickImage, GameCore.screenWidth - buttonImage.getWidth() - 15,
						GameCore.screenHeight - buttonImage.getHeight() - 12 - maskImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawImage(maskImage, GameCore.screenWidth - buttonImage.getWidth() - 15,
						GameCore.screenHeight - buttonImage.getHeight() - 12 - maskImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			graphics.drawImage(buttonImage, GameCore.screenWidth - buttonImage.getWidth() - 15,
					GameCore.screenHeight - buttonImage.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
			// The version is drawn bottom-right aligned at the point (screenWidth - 3, 16).
			GameCore.drawText(graphics, GameCore.screenWidth - 3, 16,
					new StringBuffer().append("V").append(GameCore.version).toString(), Graphics.BOTTOM | Graphics.RIGHT);
			return;
		} else {
			GameCore.ui.drawBackground(graphics);
			if (state == 60) {
				GameCore.drawLabel(graphics, 0, 0, "选择角色性别：", 0xffffff, Graphics.TOP | Graphics.LEFT);
				// Two figures are stacked 40 pixels apart from a third of the screen height. The
				// selected one draws with frame set 1 and a highlight bar.
				int x = GameCore.screenWidth / 4;
				for (int i = 0; i < 2; ++i) {
					final int y = GameCore.screenHeight / 3 + 40 * i;
					if (i == cursor) {
						roles[i].draw(graphics, x, y, 1, GameCore.frameCount);
						drawHighlight(graphics, x + 24, y - 20, GameCore.charWidth + 32, 0xd8b8a3);
					} else {
						roles[i].draw(graphics, x, y, 0, GameCore.frameCount);
					}
					GameCore.drawLabel(graphics, x + 40, y - 20, genderLabels[i], 0xffffff, Graphics.TOP | Graphics.LEFT);
				}
			} else if (state == 80) {
				// Rows are 30 pixels apart. The loop stops right after the first empty slot's "new
				// role" label, so at most one such row shows, matching roleCount.
				int slot = 0;
				while (slot < 3) {
					final String role;
					if ((role = roleNames[slot]) != null) {
						// The shown name is the text after the first colon of the stored token.
						final String name = role.substring(role.indexOf(":") + 1);
						roles[slot].draw(graphics, 30, 30 * slot + 78, (slot == cursor) ? 1 : 0, GameCore.frameCount);
						if (slot == cursor) {
							drawHighlight(graphics, 52, 30 * slot + 56, GameCore.charWidth * 3, 0xd8b8a3);
						}
						GameCore.drawLabel(graphics, 60, 30 * slot + 56, name, 0xffffff, Graphics.TOP | Graphics.LEFT);
						++slot;
					} else {
						final String label = "【新建角色】";
						if (cursor == slot) {
							drawHighlight(graphics, 52, 30 * slot + 56, GameCore.charWidth * 3, 0xd8b8a3);
						}
						GameCore.drawLabel(graphics, 54, 30 * slot + 56, label, 0xffffff, Graphics.TOP | Graphics.LEFT);
						break;
					}
				}
			} else if (state == 90 || state == -2) {
				// State -2 keeps drawing the same choice while the sel or del command is pending.
				roles[selectedRole].draw(graphics, 80, 80, 1, GameCore.frameCount);
				drawHighlight(graphics, 88 - GameCore.charWidth - 12, 90 + 20 * cursor,
						GameCore.charWidth * 2 + 24, 0xd8b8a3);
				GameCore.drawLabel(graphics, 88 - GameCore.charWidth, 90, "\u8fdb\u5165\u6e38\u620f", 0xffffff, Graphics.TOP | Graphics.LEFT);
				GameCore.drawLabel(graphics, 88 - GameCore.charWidth, 110, "\u5220\u9664\u89d2\u8272", 0xffffff, Graphics.TOP | Graphics.LEFT);
			} else if (state == 110) {
				// Repeats the gender layout without its heading, using the two figures still held
				// in roles.
				int x = GameCore.screenWidth / 4;
				for (int i = 0; i < 2; ++i) {
					final int y = GameCore.screenHeight / 3 + 40 * i;
					if (i == cursor) {
						roles[i].draw(graphics, x, y, 1, GameCore.frameCount);
						drawHighlight(graphics, x + 24, y - 20, GameCore.charWidth + 32, 0xd8b8a3);
					} else {
						roles[i].draw(graphics, x, y, 0, GameCore.frameCount);
					}
					GameCore.drawLabel(graphics, x + 40, y - 20, genderLabels[i], 0xffffff, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		GameCore.ui.drawSoftKeys(graphics, "确定", "返回", false);
	}

	private void drawBackground(final Graphics graphics) {
		// Layers are drawn back to front: clouds, water, ship, spray, flags, logo, people, gulls,
		// front water. Each call also moves its sprite one step.
		animateSprite(graphics, cloudBackImage, 0, 2, 0, 0, cloudBackImage.getWidth(), 1, 0);
		animateSprite(graphics, cloudBackImage, 1, 2, 0, -cloudBackImage.getWidth(), 0, 1, 0);
		animateSprite(graphics, waterImage, 2, 2, 0, 0, waterImage.getWidth(), 1, 0);
		animateSprite(graphics, waterImage, 3, 2, 0, -waterImage.getWidth(), 0, 1, 0);
		animateBobbing(graphics, shipImage, 6, 1, 0);
		animateDrift(graphics, sprayImage, spray2Image, 7);
		animateBobbing(graphics, flagImage, 8, 4, GameCore.frameCount % 4);
		animateBobbing(graphics, flagImage, 9, 4, GameCore.frameCount % 4);
		graphics.setClip((GameCore.screenWidth - logoImage.getWidth()) / 2, 0, logoImage.getWidth(),
				logoImage.getHeight());
		graphics.drawImage(logoImage, (GameCore.screenWidth - logoImage.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
		animateBobbing(graphics, peopleImage, 13, 2, GameCore.frameCount % 2);
		// Gull frame choice: frame 0 when frameCount % 8 is 7, otherwise frame 2 on every tenth
		// frame, otherwise frame 1. Example: frameCount 15 gives frame 0, and 20 gives frame 2.
		if (GameCore.frameCount % 8 > 6) {
			animateBirdA(graphics, seagullImage, 10, 3, 0);
			animateBirdB(graphics, seagullImage, 11, 3, 0);
			animateBirdC(graphics, seagullImage, 12, 3, 0);
		} else if (GameCore.frameCount % 10 == 0) {
			animateBirdA(graphics, seagullImage, 10, 3, 2);
			animateBirdB(graphics, seagullImage, 11, 3, 2);
			animateBirdC(graphics, seagullImage, 12, 3, 2);
		} else {
			animateBirdA(graphics, seagullImage, 10, 3, 1);
			animateBirdB(graphics, seagullImage, 11, 3, 1);
			animateBirdC(graphics, seagullImage, 12, 3, 1);
		}
		animateSprite(graphics, water2Image, 4, 3, 0, 0, water2Image.getWidth(), 1, 0);
		animateSprite(graphics, water2Image, 5, 3, 0, -water2Image.getWidth(), 0, 1, 0);
		// The helpers leave the clip on the last sprite drawn, so the full screen is restored
		// here.
		graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
	}

	/**
	 * Moves slot by (dx,dy) and draws frame of an image split into frames equal frames. Once x
	 * passes endX in the direction of dx, x jumps back to startX and y is moved back by the
	 * matching share of dy. Example: the cloud at x=0 with dx=2 and endX=W moves right until
	 * x > W, then returns to 0.
	 */
	private void animateSprite(final Graphics g, final Image image, final int slot, final int dx, final int dy, final int startX, final int endX, final int frames, final int frame) {
		spriteOffsets[slot * 2] += dx;
		spriteOffsets[slot * 2 + 1] += dy;
		final int frameWidth = image.getWidth() / frames;
		g.setClip(spriteOffsets[slot * 2], spriteOffsets[slot * 2 + 1], frameWidth, image.getHeight());
		g.drawImage(image, spriteOffsets[slot * 2] - frame * frameWidth, spriteOffsets[slot * 2 + 1], 0);
		// The product is negative once x has passed endX in the direction of dx. Example: the
		// second cloud has startX = -W, endX = 0 and dx = 2, so once x > 0 it resets to -W. With
		// dy = 0 the y correction changes nothing. With dx = 2 and dy = 1, a reset from 10 past
		// startX subtracts 5 from y.
		if (dx * (endX - spriteOffsets[slot * 2]) < 0) {
			spriteOffsets[slot * 2 + 1] -= (spriteOffsets[slot * 2] - startX) * dy / dx;
			spriteOffsets[slot * 2] = startX;
		}
	}

	/**
	 * Cycles through 16 phases of two frameCount values each. The x steps sum to zero (+2, then +1
	 * five times, then -1 five times, then -2), and the y steps do too (-1, then +1). With equal
	 * calls in each phase, the sprite comes back to where it started; phases 6 to 9 rest.
	 */
	private void animateBobbing(final Graphics g, final Image image, final int slot, final int frames, final int frame) {
		final int x = slot * 2;
		final int y = slot * 2 + 1;
		switch (GameCore.frameCount / 2 % 16) {
		case 0:
			spriteOffsets[x] += 2;
			break;
		case 1:
			++spriteOffsets[x];
			break;
		case 2:
			++spriteOffsets[x];
			--spriteOffsets[y];
			break;
		case 3:
			++spriteOffsets[x];
			break;
		case 4:
			++spriteOffsets[x];
			break;
		case 5:
			++spriteOffsets[x];
			break;
		case 10:
			--spriteOffsets[x];
			break;
		case 11:
			--spriteOffsets[x];
			break;
		case 12:
			--spriteOffsets[x];
			break;
		case 13:
			--spriteOffsets[x];
			++spriteOffsets[y];
			break;
		case 14:
			--spriteOffsets[x];
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			break;
		default:
			spriteOffsets[x] -= 2;
			break;
		}
		// frames is the frame count across the image width; frame picks the frame.
		final int frameWidth = image.getWidth() / frames;
		g.setClip(spriteOffsets[x], spriteOffsets[y], frameWidth, image.getHeight());
		g.drawImage(image, spriteOffsets[x] - frame * frameWidth, spriteOffsets[y], 0);
	}

	/**
	 * animPhase climbs by animSpeed from -10, and animOffset adds it up each call. With speed 1
	 * the offset goes -9, -17, and so on down to -45 at phase 0, then rises to -39 at phase 3. At
	 * phase 4 both reset and the other image is used, so a swap happens every 14 calls. The second
	 * image is drawn 10 pixels lower.
	 */
	private void animateDrift(final Graphics g, final Image image, final Image image2, final int slot) {
		animPhase += animSpeed;
		animOffset += animPhase;
		if (animPhase > 3) {
			animPhase = -10;
			animOffset = 0;
			animFlip = !animFlip;
		}
		if (animFlip) {
			g.setClip(spriteOffsets[slot * 2], spriteOffsets[slot * 2 + 1] + animOffset, image.getWidth(), image.getHeight());
			g.drawImage(image, spriteOffsets[slot * 2], spriteOffsets[slot * 2 + 1] + animOffset, 0);
		} else {
			g.setClip(spriteOffsets[slot * 2], spriteOffsets[slot * 2 + 1] + animOffset + 10, image2.getWidth(), image2.getHeight());
			g.drawImage(image2, spriteOffsets[slot * 2], spriteOffsets[slot * 2 + 1] + animOffset + 10, 0);
		}
	}

	/**
	 * Cycles through 14 phases and rests at 6 and 7. x goes +19 then -19, and y goes -13 then +13,
	 * so the gull loops back to its start.
	 */
	private void animateBirdA(final Graphics g, final Image image, final int slot, final int frames, final int frame) {
		final int x = slot * 2;
		final int y = slot * 2 + 1;
		switch (GameCore.frameCount / 2 % 14) {
		case 0:
			spriteOffsets[x] += 4;
			spriteOffsets[y] -= 2;
			break;
		case 1:
			spriteOffsets[x] += 4;
			spriteOffsets[y] -= 2;
			break;
		case 2:
			spriteOffsets[x] += 3;
			spriteOffsets[y] -= 2;
			break;
		case 3:
			spriteOffsets[x] += 3;
			spriteOffsets[y] -= 2;
			break;
		case 4:
			spriteOffsets[x] += 3;
			spriteOffsets[y] -= 2;
			break;
		case 5:
			spriteOffsets[x] += 2;
			spriteOffsets[y] -= 3;
			break;
		case 8:
			spriteOffsets[x] -= 2;
			spriteOffsets[y] += 3;
			break;
		case 9:
			spriteOffsets[x] -= 3;
			spriteOffsets[y] += 2;
			break;
		case 10:
			spriteOffsets[x] -= 3;
			spriteOffsets[y] += 2;
			break;
		case 11:
			spriteOffsets[x] -= 3;
			spriteOffsets[y] += 2;
			break;
		case 12:
			spriteOffsets[x] -= 4;
			spriteOffsets[y] += 2;
			break;
		case 6:
		case 7:
			break;
		default:
			spriteOffsets[x] -= 4;
			spriteOffsets[y] += 2;
			break;
		}
		final int frameWidth = image.getWidth() / frames;
		g.setClip(spriteOffsets[x], spriteOffsets[y], frameWidth, image.getHeight());
		g.drawImage(image, spriteOffsets[x] - frame * frameWidth, spriteOffsets[y], 0);
	}

	/**
	 * Cycles through 12 phases and rests at 5 and 6. x and y each go +9 then -9 along a diagonal.
	 */
	private void animateBirdB(final Graphics g, final Image image, final int slot, final int frames, final int frame) {
		final int x = slot * 2;
		final int y = slot * 2 + 1;
		switch (GameCore.frameCount / 2 % 12) {
		case 0:
			++spriteOffsets[x];
			++spriteOffsets[y];
			break;
		case 1:
			++spriteOffsets[x];
			++spriteOffsets[y];
			break;
		case 2:
			spriteOffsets[x] += 2;
			spriteOffsets[y] += 2;
			break;
		case 3:
			spriteOffsets[x] += 2;
			spriteOffsets[y] += 2;
			break;
		case 4:
			spriteOffsets[x] += 3;
			spriteOffsets[y] += 3;
			break;
		case 7:
			spriteOffsets[x] -= 3;
			spriteOffsets[y] -= 3;
			break;
		case 8:
			spriteOffsets[x] -= 2;
			spriteOffsets[y] -= 2;
			break;
		case 9:
			spriteOffsets[x] -= 2;
			spriteOffsets[y] -= 2;
			break;
		case 10:
			--spriteOffsets[x];
			--spriteOffsets[y];
			break;
		case 5:
		case 6:
			break;
		default:
			--spriteOffsets[x];
			--spriteOffsets[y];
			break;
		}
		final int frameWidth = image.getWidth() / frames;
		g.setClip(spriteOffsets[x], spriteOffsets[y], frameWidth, image.getHeight());
		g.drawImage(image, spriteOffsets[x] - frame * frameWidth, spriteOffsets[y], 0);
	}

	/**
	 * Cycles through 10 phases with no rest. x and y each go +9 over phases 0 to 4, then -9 over
	 * phases 5 to 9.
	 */
	private void animateBirdC(final Graphics g, final Image image, final int slot, final int frames, final int frame) {
		final int x = slot * 2;
		final int y = slot * 2 + 1;
		switch (GameCore.frameCount / 2 % 10) {
		case 0:
			++spriteOffsets[x];
			++spriteOffsets[y];
			break;
		case 1:
			++spriteOffsets[x];
			++spriteOffsets[y];
			break;
		case 2:
			spriteOffsets[x] += 2;
			spriteOffsets[y] += 2;
			break;
		case 3:
			spriteOffsets[x] += 2;
			spriteOffsets[y] += 2;
			break;
		case 4:
			spriteOffsets[x] += 3;
			spriteOffsets[y] += 3;
			break;
		case 5:
			spriteOffsets[x] -= 3;
			spriteOffsets[y] -= 3;
			break;
		case 6:
			spriteOffsets[x] -= 2;
			spriteOffsets[y] -= 2;
			break;
		case 7:
			spriteOffsets[x] -= 2;
			spriteOffsets[y] -= 2;
			break;
		case 8:
			--spriteOffsets[x];
			--spriteOffsets[y];
			break;
		default:
			--spriteOffsets[x];
			--spriteOffsets[y];
			break;
		}
		final int frameWidth = image.getWidth() / frames;
		g.setClip(spriteOffsets[x], spriteOffsets[y], frameWidth, image.getHeight());
		g.drawImage(image, spriteOffsets[x] - frame * frameWidth, spriteOffsets[y], 0);
	}
}
