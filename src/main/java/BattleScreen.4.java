import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen{
	
	public  Image [] images;
	public  byte phase;
	public  byte mode;	
	public  int cursor;
	public  byte flagX;

	private  String[] menuLabels=null;
	private  short[][] menuRects=null;
	private  String[] textLines=null;
	private  byte[][] byteTables=null;
	private  byte lastKey=-1;

	private  int attackKind,actionStep;
	private  int viewX; 
	private  int viewY;
	private  int attackCount,attackStep,activeCount;
	private  int currentSide;
	private  short comboCount;
	private  Soldier [] soldiers; 
	private  Town []towns;
	private  int activeHero;

	private  int dialogKind=0;
	private  String dialogText;
	private  int actionTimer=0;
	private  int animFrame;
	private boolean hasCarried = false;

	/**
	 * Ids of the units picked to march, -1 for empty, kept packed at the front so the next pick
	 * can be stored at participantCount.
	 */
	short[] participantSlots=new short[4];
	int participantCount;
	private boolean dialogDone =true;	 
	/**
	 * Row 0 and row 1 are the two sides of a fight, four soldier ids each, -1 for none.
	 */
	short[][] actionPlan=new short[2][4];
	boolean[] completed = new boolean[2];
	byte[][] slots = new byte[2][10];	
	boolean dirty=false;

	private String[] choiceTexts;
	private int timer2H;
	private  boolean pickMode=false; 
	private int majorFlagA;
	private int hintIndex;

	int pendingArg, pendingSub, pendingCount=0,indexH=0;

	public final byte baseRank;

	final int[] colorTable;

	static final short[] iconFrames={
		25,37,85,85,85,
		13,49,61,73,
	};
	static final short[] smallIconFrames={
		0,16,25,32,40,
		8,48,56,64,
	};
	final byte[] layout;
        
    static final byte[] armorModifiers = {0, -15, -50, -50, -50, -20, 15, 15, 15};

    private void paintMoveMode(Graphics graphics){
    	scrollView(graphics);
		drawPieces(graphics);
		// animFrame cycles 0 to 8 and is passed to the marker drawing.
		if(++animFrame>8)animFrame=0;
		drawMarkers(graphics,animFrame);	
		drawCursor(graphics,towns[activeHero].x,towns[activeHero].y);
		if(GameScreen.cooldown<0){
			handleMoveInput();
		}
		drawFrame(graphics);
	}
	
    private void paintActionMenu(Graphics graphics){
    	scrollView(graphics);
		drawPieces(graphics);
		if(++animFrame>8){
			animFrame=0;
		}
		drawMarkers(graphics,animFrame);
		drawFrame(graphics);
		int i,j,for1=76;
		// the panel moves to the top when the town is in the lower part of the view
		if(towns[activeHero].y-viewY>64){
			for1=4;
		}

		for(j=0;j<2;j++){
			drawImage(graphics,(byte)7,4+16*j,for1+4,0,12,16,12);	
			drawImage(graphics,(byte)7,4+88+16*j,for1+4,0,12,16,12);	
		}
		// Button style 3 is plain, 2 a selected unit, 4 a unit that has moved. Units with altIcon
		// use icon frame 5 instead of their iconIndex.
		for(i=0;i<4;i++){
			int n=3;
			String str="";
			if(towns[activeHero].soldierId(i)!=-1){
				str=towns[activeHero].soldierAt(i).name;
				if(towns[activeHero].soldierAt(i).selected){
					n=2;
				}else if(towns[activeHero].soldierAt(i).moved){
					n=4;
				}
				graphics.setColor(colorTable[towns[activeHero].soldierAt(i).colorIndex]);
				graphics.fillRect(4+2+48*(i%2),for1+16+16*(i/2)+2,12,12);
				if(towns[activeHero].soldierAt(i).altIcon){
					drawImage(graphics,(byte)7,4+2+1+48*(i%2),for1+16+16*(i/2)+2+1,iconFrames[5],0,10,10);
				}else{
					drawImage(graphics,(byte)7,4+2+1+48*(i%2),for1+16+16*(i/2)+2+1,iconFrames[towns[activeHero].soldierAt(i).iconIndex],0,10,10);
				}
			}
			drawButton(graphics,"",4+48*(i%2),for1+16+16*(i/2),48,16,n);
			drawText(graphics,str,4+8+48*(i%2)+16,for1+16+16*(i/2)+2);
		}
		// The highlight is drawn only for the owner and not while the march button has focus.
		if(currentSide==towns[activeHero].owner&&cursor!=4){
			drawButton(graphics,"",4+48*(cursor%2),for1+16+16*(cursor/2),48,16,5);
		}
		if(hasCarried){
			drawButton(graphics,"",24,for1,30,16,0);
			drawText(graphics,"出击",24+15,for1+2);
			drawButton(graphics,"",54,for1,46,16,0);
			if(cursor==4){
				drawButton(graphics,"",76+24,for1+16,24,32,7);
				drawButton(graphics,"",76+24,for1+16,24,32,5);
				// Source x alternates every four frames: frames 0 to 3 and 8 give 28, and frames 4
				// to 7 give 56.
				drawImage(graphics,(byte)7,77+24,for1+16+8+2,0+28+(animFrame/4)%2*28,67,22,21);
			}else{
				drawButton(graphics,"",76+24,for1+16,24,32,6);			
				drawImage(graphics,(byte)7,77+24,for1+16+8+2,28,67,22,21);
			}
			j=0;
			for(i=0;i<4;i++){
				if(participantSlots[i]!=-1){
					if(soldiers[participantSlots[i]].altIcon){
						// Small icons of the picked units sit 10 px apart in the header.
						drawImage(graphics,(byte)7,36+24+j*10,for1+3,smallIconFrames[5],26,7,10);
					}else{
						drawImage(graphics,(byte)7,36+24+j*10,for1+3,smallIconFrames[soldiers[participantSlots[i]].iconIndex],26,7,10);
					}
					j++;
				}
			}
		}else{
			drawButton(graphics,"",32,for1,64,16,0);
			drawText(graphics,towns[activeHero].name,32+32,for1+2);
			drawButton(graphics,"",76+24,for1+16,24,32,6);
			
			if(currentSide==towns[activeHero].owner){
				drawImage(graphics,(byte)7,77+24,for1+16+8+2,0,67,22,21);	
			}
		}
		
		if(GameScreen.cooldown<0){
			handleActionInput();
		}
	}
	
    private void paintTownSelect(Graphics graphics){
    	scrollView(graphics);
		drawPieces(graphics);
		if(++animFrame>8){
			animFrame=0;
		}
		drawMarkers(graphics,animFrame);	
		drawCursor(graphics,towns[cursor].x,towns[cursor].y);
		drawFrame(graphics);
		int i,j,for1=76;
		// The panel position follows the active town, not the town under the cursor.
		if(towns[activeHero].y-viewY>64){
			for1=4;
		}

		for(j=0;j<2;j++){
			drawImage(graphics,(byte)7,4+16*j,for1+4,0,12,16,12);	
			drawImage(graphics,(byte)7,4+88+16*j,for1+4,0,12,16,12);	
		}
		for(i=0;i<4;i++){
			String str="";
			if(towns[cursor].soldierId(i)!=-1){
				str=towns[cursor].soldierAt(i).name;
			}	
			drawButton(graphics,"",4+48*(i%2),for1+16+16*(i/2),48,16,3);
			drawText(graphics,str,4+8+48*(i%2)+16,for1+16+16*(i/2)+2);
		}		
		drawButton(graphics,"",32,for1,64,16,0);
		drawText(graphics,towns[cursor].name,32+32,for1+2);
		drawButton(graphics,"",76+24,for1+16,24,32,6);
		if(GameScreen.cooldown<0){
			handleSelectInput();
		}	
	}

    private void paintCarried(Graphics graphics,boolean doMove){
		// One eighth of the distance per frame, so the lead unit arrives at frame 8; e.g. towns 64
		// px apart give 8 px per frame. Integer division gives no motion for distances under 8.
		int dx=(towns[cursor].x-towns[activeHero].x)/8;
		int dy=(towns[cursor].y-towns[activeHero].y)/8;
    	scrollView(graphics);
		drawPieces(graphics);
		drawMarkers(graphics,0);
		drawFrame(graphics);	
		int j=0;
		// each marching unit trails one step behind the previous one
		for(int i=0;i<4;i++){
			if(participantSlots[i]!=-1){
				if(soldiers[participantSlots[i]].altIcon){
					drawImage(graphics,(byte)7,-viewX+towns[activeHero].x+(animFrame-j)*dx+4,-viewY+towns[activeHero].y+(animFrame-j)*dy+4,smallIconFrames[5],26,7,10);
				}else{
					drawImage(graphics,(byte)7,-viewX+towns[activeHero].x+(animFrame-j)*dx+4,-viewY+towns[activeHero].y+(animFrame-j)*dy+4,smallIconFrames[soldiers[participantSlots[i]].iconIndex],26,7,10);
				}
				j++;
			}
		}
		advanceTurnStep();
	}	
    
    /**
     * Nine frames, 0 to 8, of the march run before the move or the attack is resolved.
     */
    private void advanceTurnStep(){
		animFrame++;
		if(animFrame>8){
			// Kept because activeHero may change to cursor below, and the points are charged to
			// the town the march left.
			int prev=activeHero;
			if(actionStep==0){
				boolean hasAlly=false;
				for(int i=0;i<4;i++){
					// Any marching unit of kind 21 clears the moved flag of the units already in
					// the target town.
					if(participantSlots[i]!=-1&&soldiers[participantSlots[i]].kind==21){
						hasAlly=true;
						break;
					}
				}
				if(hasAlly){
					for(int i=0;i<4;i++){
						if(towns[cursor].soldierId(i)!=-1){
							towns[cursor].soldierAt(i).moved=false;
						}	
					}
				}
				for(int i=0;i<4;i++){
					if(participantSlots[i]!=-1){
						towns[cursor].addSoldier(soldiers[participantSlots[i]]);
						soldiers[participantSlots[i]].townIndex=(byte)cursor;
						soldiers[participantSlots[i]].selected=false;
						// Entering a town with non-zero terrain uses up the unit's move. Terrain 0
						// leaves the flag as it was.
						if(towns[cursor].terrain!=0){
							soldiers[participantSlots[i]].moved=true;
						}
					}
				}
				updateTownOwners();
				animFrame=0;
				mode=0;
				// dirty is set when the turn is ended, and it keeps the view from jumping to the
				// target town.
				if(!dirty){
					activeHero=cursor;
					setPosition(towns[activeHero].x,towns[activeHero].y);
					setSoftKeys((byte)4,(byte)3);
				}
			}else{
				// actionStep 1 means the target is held by another non-zero owner. The town's
				// units go into row 0 and the marchers into row 1; any other step puts the
				// marchers first.
				if(actionStep==1){
					for(int i=0;i<4;i++){
						actionPlan[0][i]=towns[cursor].soldierId(i);
						actionPlan[1][i]=participantSlots[i];
						if(participantSlots[i]!=-1){
							soldiers[participantSlots[i]].selected=false;
							if(towns[cursor].terrain!=0){
								soldiers[participantSlots[i]].moved=true;
							}
						}
					}
				}else{
					for(int i=0;i<4;i++){
						actionPlan[0][i]=participantSlots[i];
						actionPlan[1][i]=towns[cursor].soldierId(i);
						if(participantSlots[i]!=-1){
							soldiers[participantSlots[i]].selected=false;
							if(towns[cursor].terrain!=0){
								soldiers[participantSlots[i]].moved=true;
							}
						}
					}
				}
				phase=6;
				mode=6;
				animFrame=0;		
				selectPair(actionPlan[0][0],actionPlan[1][0]);			
				paintScene(0);		
			}
			// Leaving a town with owner 0 costs 20 points, floored at 0.
			if(towns[prev].owner==0){
				towns[prev].points-=20;
				if(towns[prev].points<0){
					towns[prev].points=0;
				}
				// one level per full hundred points
				towns[prev].level=1;
				// Points must exceed i*100, so 250 gives level 3, exactly 200 gives level 2, and
				// anything above 900 gives 10.
				for(int i=0;i<10;i++){
					if(towns[prev].points>i*100){
						towns[prev].level=(byte)(1+i);
					}
				}				
				return;
			}			
		}
	}
	
	/**
	 * Draws a w by h region starting at srcX,srcY of the image into the 120 by 120 view. It does
	 * this by clipping around a shifted copy of the whole image. Afterwards the clip is reset to
	 * the full 128 by 160 screen.
	 */
	private void drawImageClipped(Graphics graphics,Image image,int x,int y,int srcX,int srcY,int w,int h){
		boolean flip=false;
		if(image==null){
			return;
		}
		// a negative width draws the region mirrored
	    if(w<0){
	    	flip=true;
	    	w=-w;
	    }
		// Trims the off-screen part and moves the source start by the same amount, e.g. x=-5, w=16
		// gives x=0, w=11, srcX+5.
		if(x<0){
			w+=x;
			srcX-=x;
			x=0;
		}
		if(x+w>120){
			w=120-x;
		}
		if(y<0){
			h+=y;
			srcY-=y;
			y=0;
		}
		if(y+h>120){
			h=120-y;
		}
		if(w>0&&h>0){
			graphics.setClip(x,y,w,h);
			if(!flip){
				graphics.drawImage(image,x-srcX,y-srcY,20);
			}else{
				// Transform 2 is the MIDP sprite mirror, and anchor 20 is top-left.
				graphics.drawRegion(image,srcX,srcY,w,h,2,x,y,20);
			}
			graphics.setClip(0,0,128,160);	
		}
	}	

    private void paintTitle(Graphics graphics){
		// Labels and 28 by 16 button rects, two rows of three, are built on first use; cursor must
		// stay in 0 to 5.
		if(menuLabels==null){
			menuLabels=new String[]{"开始","更多","设置","帮助","图鉴","读取"};
			menuRects=new short[][]{{22,87,28,16},{50,87,28,16},{78,87,28,16},{22,103,28,16},{50,103,28,16},{78,103,28,16}};
		}
		int i;
		loadImage((byte)48);
		graphics.drawImage(images[48],0,0,20);
		for(i=0;i<6;i++){
			drawButton(graphics,menuLabels[i],menuRects[i][0],menuRects[i][1],menuRects[i][2],menuRects[i][3],3);
		}
		// The focused entry is redrawn in style 2 and then overlaid with the style 5 frame.
		drawButton(graphics,menuLabels[cursor],menuRects[cursor][0],menuRects[cursor][1],menuRects[cursor][2],menuRects[cursor][3],2);
		drawButton(graphics,"",menuRects[cursor][0],menuRects[cursor][1],menuRects[cursor][2],menuRects[cursor][3],5);
		if(GameScreen.cooldown<0){
			updateMainMenu();
		}
	}	
	
    private void handleSelectInput(){
    	if(pendingArg==0&&pendingSub==0){
	    	if(GameScreen.isLeftPressed()){
	    		// routes is indexed up, right, down, left. The cursor only jumps to a town on a
	    		// direct route, and attackKind follows that route.
	    		if(towns[activeHero].routes[3]!=-1&&cursor!=towns[activeHero].routes[3]){
	    			cursor=towns[activeHero].routes[3];		
	    			attackKind=towns[activeHero].routeKinds[3];
	    			setPosition(towns[cursor].x,towns[cursor].y);
	    		} 
	    		
	    	}else if(GameScreen.isRightPressed()){
	    		if(towns[activeHero].routes[1]!=-1&&cursor!=towns[activeHero].routes[1]){
	    			cursor=towns[activeHero].routes[1];
	    			attackKind=towns[activeHero].routeKinds[1];
	    			setPosition(towns[cursor].x,towns[cursor].y);	    			 
	    		}
	    	}else if(GameScreen.isUpPressed()){
	    		if(towns[activeHero].routes[0]!=-1&&cursor!=towns[activeHero].routes[0]){
	    			cursor=towns[activeHero].routes[0];
	    			attackKind=towns[activeHero].routeKinds[0];
	    			setPosition(towns[cursor].x,towns[cursor].y);	    			
	    		}
	    	}else if(GameScreen.isDownPressed()){
	    		if(towns[activeHero].routes[2]!=-1&&cursor!=towns[activeHero].routes[2]){
	    			cursor=towns[activeHero].routes[2];
	    			attackKind=towns[activeHero].routeKinds[2];
	    			setPosition(towns[cursor].x,towns[cursor].y);
	    		}
	
	    	}else if(GameScreen.isFirePressed()){
	    		boolean valid=false;
	    		if(cursor!=activeHero){
	    			if(towns[cursor].terrain==0){//关隘
	    				// A pass holds one unit. A sum of 1 is one unit entering an empty pass; a
	    				// sum of 2 against a foreign owner is one attacker against one defender.
	    				if(participantCount+towns[cursor].unitCount==1){
	    					valid=true;
	    				}else if(towns[cursor].owner==0||towns[cursor].owner==towns[activeHero].owner){
	    					if(towns[cursor].unitCount==1){
	    						dialogText="关卡地形@只能驻留一只部队@";
	    					}else{
	    						dialogText="关卡地形@只能通过一只部队@";
	    					}
	    					dialogKind=0;
	    					actionTimer=0;
							dialogDone =false;	
	    					
	    				}else if(participantCount+towns[cursor].unitCount==2){
	    					valid=true;
	    				}else{
	    					dialogText="关卡地形@只能由一只部队进攻@";
	    					dialogKind=0;
	    					actionTimer=0;
							dialogDone =false;	
	    				}
	    			}else{
	    				if(towns[cursor].owner==towns[activeHero].owner){
	    					// An own town holds at most four units, counting the arrivals.
	    					if(participantCount+towns[cursor].unitCount>4){
		    					dialogText="城池地形@只能驻留四只部队@";
		    					dialogKind=0;
		    					actionTimer=0;
								dialogDone =false;	
	    					}else{
	    						valid=true;
	    					}
	    				}else{
	    					valid=true;
	    				}
	    			}
	    			if(valid){
	    				hasCarried=false;
						mode=3;
						saveState2();
						// Slots are walked from the highest index down so that removing one cannot
						// shift an unchecked soldier into a slot already passed.
						for(int i=3;i>=0;i--){
							for(int j=3;j>=0;j--){								
								if(towns[activeHero].soldierId(i)==participantSlots[j]&&participantSlots[j]!=-1){
									// -1 while on the march; the target index is set on arrival in
									// advanceTurnStep.
									towns[activeHero].soldierAt(i).townIndex=(byte)-1;
									towns[activeHero].removeSoldier(i);
								}
							}
						}
						actionStep=0;		
						
						// A town with owner 0 is entered as a plain move; only a town held by
						// another side starts a fight.
						if(towns[cursor].owner!=0&&towns[activeHero].owner!=towns[cursor].owner){
							actionStep=1;
						}
						updateTownOwners();
						animFrame=0;
						setPosition(towns[activeHero].x,towns[activeHero].y+16);
						setSoftKeys((byte)-1,(byte)-1);
	    			}else{
	    				// On a refused move the warning dialog shows and the menu returns with the
	    				// cursor on the first slot.
	    				mode=1;
						cursor=0;
						setPosition(towns[activeHero].x,towns[activeHero].y);
						setSoftKeys((byte)5,(byte)2);
						GameScreen.cooldown=2;	    				
	    			}
	    		}
	    		GameScreen.cooldown=2;
	    	}else if(GameScreen.isRightSoftPressed()){
				GameScreen.cooldown=2;
	    	}else if(GameScreen.isLeftSoftPressed()){
	    		mode=1;
				cursor=0;
				setPosition(towns[activeHero].x,towns[activeHero].y);
				setSoftKeys((byte)5,(byte)2);
				GameScreen.cooldown=2;
	    	}
    	}    	
    }    

    /**
     * Cursor 0 to 3 is the 2 by 2 unit grid (column i%2, row i/2), and 4 is the march button to
     * its right. XOR 1 flips the column and XOR 2 flips the row, e.g. 2^1=3.
     */
    private void handleActionInput(){
    	if(GameScreen.isLeftPressed()){
    		if(cursor==4){
    			cursor=1;
    		}else if(hasCarried&&(cursor==0||cursor==2)){
    			cursor=4;	
    		}else{
    			cursor^=1;	
    		}
			GameScreen.cooldown=2;
    	}else if(GameScreen.isRightPressed()){
    		if(cursor==4){
    			cursor=0;
    		}else if(hasCarried&&(cursor==1||cursor==3)){
    			cursor=4;	
    		}else{
    			cursor^=1;	
    		}
			GameScreen.cooldown=2;
    	}else if(GameScreen.isUpPressed()){
    		if(cursor==4){
    			cursor=1;
    		}else{
    			cursor^=2;
    		}
			GameScreen.cooldown=2;
    	}else if(GameScreen.isDownPressed()){
    		if(cursor==4){
    			cursor=3;
    		}else{
    			cursor^=2;	
    		}
			GameScreen.cooldown=2;
    	}else if(GameScreen.isFirePressed()){
    		// Only the side that owns the town can change the selection or march.
    		if(currentSide==towns[activeHero].owner){
    			if(cursor!=4){
    				if(towns[activeHero].soldierId(cursor)!=-1){
    					if(towns[activeHero].soldierAt(cursor).selected){
    						towns[activeHero].soldierAt(cursor).selected=false;
    						// drop the unit from the list and close the gap
    						for(int j=0;j<4;j++){
    							if(towns[activeHero].soldierAt(cursor).id==participantSlots[j]){
    								participantSlots[j]=-1;
    								participantCount--;
    							}
    							// One pass both clears the slot and packs the list: with
    							// {5,7,9,-1}, removing 5 leaves {7,9,-1,-1}.
    							if(j!=3){
    								if(participantSlots[j]==-1&&participantSlots[j+1]!=-1){
    									participantSlots[j]=participantSlots[j+1];
    									participantSlots[j+1]=-1;
    								}
    							}
    						}
    					}else{
    						// Units that already moved cannot be picked. The new id goes to the
    						// first free slot because the list is kept packed.
    						if(!towns[activeHero].soldierAt(cursor).moved){
    							towns[activeHero].soldierAt(cursor).selected=true;
    							participantSlots[participantCount]=towns[activeHero].soldierAt(cursor).id;
    							participantCount++;	
    						}
    					}
    				}
    				// hasCarried is rebuilt from the selected flags, so it goes false again once
    				// the last unit is dropped.
    				hasCarried=false;
    				for(int i=0;i<4;i++){
    					if(towns[activeHero].soldierId(i)!=-1){
    						if(towns[activeHero].soldierAt(i).selected){
    							hasCarried=true;
    						}
    					}
    				}

    			}else{
    				mode=2;	
    				cursor=activeHero;
    				setSoftKeys((byte)-1,(byte)2);	
    				setPosition(towns[activeHero].x,towns[activeHero].y);
    			}
				
    		}
			GameScreen.cooldown=2;	
    	}else if(GameScreen.isRightSoftPressed()){
    		if(currentSide==towns[activeHero].owner){
    			if(cursor!=4&&towns[activeHero].soldierId(cursor)!=-1){
	    			timer2H=towns[activeHero].soldierAt(cursor).id;
	
					GameScreen.cooldown=2;
					pickMode=true;
					saveState();
					setSoftKeys((byte)-1,(byte)2);	
					dialogDone =false;								 
    			}
    		
    		}    		
    	}else if(GameScreen.isLeftSoftPressed()){
			// Cancelling clears every selection and the whole list before returning to map mode.
			for(int i=0;i<4;i++){
				if(towns[activeHero].soldierId(i)!=-1&&towns[activeHero].soldierAt(i).selected){
					towns[activeHero].soldierAt(i).selected=false;
				}
				participantSlots[i]=-1;
			}
			participantCount=0;
    		mode=0;
    		hasCarried=false;
    		setSoftKeys((byte)4,(byte)3);	
    		setPosition(towns[activeHero].x, towns[activeHero].y);
			GameScreen.cooldown=2;
			return;
    	}
    }

	private void handleMoveInput(){
		// Map input is ignored while pendingArg or pendingSub is non-zero.
		if(pendingArg==0&&pendingSub==0){
	    	if(GameScreen.isLeftPressed()){
	    		// neighbors uses the same up, right, down, left order as routes. The cooldown of 4
	    		// slows cursor travel more than the menu's 2.
	    		if(towns[activeHero].neighbors[3]!=-1){
	 				int prev=activeHero;
	    			activeHero=towns[activeHero].neighbors[3];
	    			setPosition(towns[activeHero].x,towns[activeHero].y);
					GameScreen.cooldown=4;
	    		}
	    	}else if(GameScreen.isRightPressed()){
	    		if(towns[activeHero].neighbors[1]!=-1){
	 				int prev=activeHero;
	    			activeHero=towns[activeHero].neighbors[1];
	    			setPosition(towns[activeHero].x,towns[activeHero].y);
					GameScreen.cooldown=4;
	    		}
	    	}else if(GameScreen.isUpPressed()){
	    		if(towns[activeHero].neighbors[0]!=-1){
	 				int prev=activeHero;
	    			activeHero=towns[activeHero].neighbors[0];
	    			setPosition(towns[activeHero].x,towns[activeHero].y);
					GameScreen.cooldown=4;
	    		}
	    	}else if(GameScreen.isDownPressed()){
	    		if(towns[activeHero].neighbors[2]!=-1){
	 				int prev=activeHero;
	    			activeHero=towns[activeHero].neighbors[2];
	    			setPosition(towns[activeHero].x,towns[activeHero].y);
					GameScreen.cooldown=4;
	    		}
	    		
	    	}else if(GameScreen.isFirePressed()){
	    		mode=1;
				cursor=0;
				for(int i=0;i<4;i++){
					participantSlots[i]=-1;
				}
				participantCount=0;
				// Soft key 5 is offered only on an own town; other towns can only be viewed.
				if(currentSide==towns[activeHero].owner){
	    			setSoftKeys((byte)5,(byte)2);
	    		}else{
	    			setSoftKeys((byte)-1,(byte)2);
	    		}
	    		GameScreen.cooldown=2;	    		
	    	}else if(GameScreen.isLeftSoftPressed()){
	    		// Ending the turn resets every town of the current side and clears the keys so the
	    		// press does not carry into phase 5.
	    		for(int i=0;i<towns.length;i++){
	    			if(towns[i].owner==currentSide){
	    				towns[i].resetTurn();
	    			}
	    		}
				phase=5;	
				mode=0;
	    		// dirty keeps later arrivals from moving the view to their target town.
	    		dirty=true;
				setSoftKeys((byte)-1,(byte)-1);
				attackCount=attackStep=0;
	    		GameScreen.cooldown=2;
	    		GameScreen.clearKeys();
	    		actionTimer=0;
				return;
	    	}else if(GameScreen.isRightSoftPressed()){				
				GameScreen.cooldown=2;
				mode=4;
	    		majorFlagA=0;
	    		saveState();
	    		setSoftKeys((byte)7,(byte)-1);
				hintIndex=-1;
	    	}
    	}
	}
}
