import java.io.DataInputStream;
import java.util.Random;

public class General
{
	// Identity
	short id;
	short groupId;
	String name;
	String title;
	byte kind;
	byte rank;

	// Stats
	byte attack;
	byte intelligence;
	byte loyalty;

	// Equipment
	byte horse;
	short weapon;
	short armor;
	byte lordLoyalty;
	byte skill;

	short experience;
	byte level;

	byte book;

	byte side;
	byte town;

	boolean active;
	boolean owned;

	boolean moved;
	boolean selected;
	boolean isLord;

	byte[] orders = new byte[3];
	byte bonus;
	short wins;

	byte waitTurns;
	byte supportBonus;

	String tip;

	// Static level table.
	static short[] levelTable = { 0, 30, 60, 90, 140, 190, 240, 310, 380, 480, 580, 730, 880, 1080, 1330, 1600, 1900, 2230, 2590, 3000 };
	static Random rng = new Random();

	public General(short id)
	{
		active = false;
		owned = false;
		moved = false;
		selected = false;
		isLord = false;
		bonus = 0;
		wins = 0;
		waitTurns = 0;
		supportBonus = 0;

		this.id = id;
		this.groupId = -1;
		this.name = "部队";
		this.title = "部队";
		this.kind = 0;
		this.rank = 6;
		this.attack = 6;
		this.intelligence = 1;
		this.loyalty = 1;
		this.horse = -1;
		this.weapon = -1;
		this.armor = -1;
		this.lordLoyalty = -1;
		this.skill = 0;
		this.book = -1;

		this.side = -1;
		this.town = -1;

		this.orders[0] = -1;
		this.orders[1] = -1;
		this.orders[2] = -1;

		this.tip = "";

		// Default level 1.
		this.level = 1;
		this.experience = 0;

		// Reseeds the generator shared by every General from the clock, so each General built this
		// way replaces it.
		seedRandom();
	}

	/**
	 * Reads one record. The per-chapter block repeats four times, and only the block at index chapter
	 * is kept. The other blocks are read and dropped so the stream stays aligned for the next
	 * record. A read failure is printed and leaves the later fields unset.
	 */
	public General(DataInputStream stream, int chapter, int playerLord)
	{
		try
		{
			active = false;
			owned = false;
			moved = false;
			selected = false;
			isLord = false;
			bonus = 0;
			wins = 0;
			waitTurns = 0;
			supportBonus = 0;

			this.id = stream.readShort();
			this.groupId = stream.readShort();
			this.name = stream.readUTF();
			this.title = stream.readUTF();
			this.kind = stream.readByte();
			this.rank = stream.readByte();
			this.attack = stream.readByte();
			this.intelligence = stream.readByte();
			this.loyalty = stream.readByte();
			this.horse = stream.readByte();
			this.weapon = stream.readShort();
			this.armor = stream.readShort();
			this.lordLoyalty = stream.readByte();
			this.skill = stream.readByte();
			this.book = stream.readByte();
			this.level = 1;
			this.experience = 0;

			for (int block = 0; block < 4; block++)
			{
				if (block == chapter)
				{
					this.side = stream.readByte();
					this.town = stream.readByte();
					this.orders[0] = stream.readByte();
					this.orders[1] = stream.readByte();
					this.orders[2] = stream.readByte();
					continue;
				}

				stream.readByte();
				stream.readByte();
				stream.readByte();
				stream.readByte();
				stream.readByte();
			}

			this.tip = "";

			if (this.side != -1)
			{
				this.active = true;
			}

			if (this.lordLoyalty != -1)
			{
				this.isLord = true;
			}

			// This compares the side, not the id, with playerLord.
			if (this.side == playerLord)
			{
				this.owned = true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Level is one more than the highest index whose threshold the experience reaches. For
	 * example, 150 passes 140 at index 4, giving level 5.
	 */
	public void updateLevel()
	{
		this.level = 1;

		for (int i = 0; i < levelTable.length; i++)
		{
			if (this.experience >= levelTable[i])
			{
				this.level = (byte)(i + 1);
			}
		}
	}

	public boolean grow()
	{
		// Each call adds 10 experience, capped at 3000, the last table entry, so level tops out at
		// 20.
		this.experience = (short)(this.experience + 10);

		if (this.experience >= 3000)
		{
			this.experience = 3000;
		}

		byte oldLevel = this.level;
		this.updateLevel();

		boolean leveled = false;

		// On a level change one stat is raised. Skill 0 picks attack 30%, intelligence 50% and a new
		// skill 20%. Other skills pick attack 35% and intelligence 65%.
		if (oldLevel != this.level)
		{
			int statIndex = 0;
			int rand = nextRandom(100);

			if (this.skill == 0)
			{
				if (rand < 30)
				{
					statIndex = 0;
				}
				else if (rand < 80)
				{
					statIndex = 1;

					if (this.intelligence >= 10)
					{
						statIndex = 0;
					}
				}
				else
				{
					statIndex = 2;
				}
			}
			else
			{
				if (rand < 35)
				{
					statIndex = 0;
				}
				else
				{
					statIndex = 1;

					if (this.intelligence >= 10)
					{
						statIndex = 0;
					}
				}
			}

			// Attack is capped at 20 and intelligence at 10, so a pick that is already capped switches
			// to the other stat.
			if ((statIndex == 0) && (this.attack == 20))
			{
				statIndex = 1;
			}
			else if ((statIndex == 1) && (this.intelligence == 10))
			{
				statIndex = 0;
			}

			if (statIndex == 0)
			{
				this.attack = (byte)(this.attack + 1);

				if (this.attack > 20)
				{
					this.attack = 20;
				}
			}
			else if (statIndex == 1)
			{
				this.intelligence = (byte)(this.intelligence + 2);

				if (this.intelligence > 10)
				{
					this.intelligence = 10;
				}
			}
			else if (statIndex == 2)
			{
				// The new skill is drawn from 1 to 12, redrawing while it lands on 8 or 9.
				int newSkill = nextRandom(12) + 1;

				while ((newSkill == 8) || (newSkill == 9))
				{
					newSkill = nextRandom(12) + 1;
				}

				this.skill = (byte)newSkill;
			}

			leveled = true;
		}

		if (this.attack >= 7)
		{
			this.rank = 7;
			this.title = "精锐部队";
		}

		// This runs after the attack check, so when both stats are at least 7 the rank ends at 8.
		if (this.intelligence >= 7)
		{
			this.rank = 8;
			this.title = "精锐部队";
		}

		return leveled;
	}

	private long seedRandom()
	{
		long seed = System.currentTimeMillis();

		rng = new Random(seed);
		return seed;
	}

	/**
	 * Scales 20 random bits into 0..max-1. With max 100 this is (bits*100)>>20, always below 100
	 * because bits < 2^20.
	 */
	private int nextRandom(int max)
	{
		return (rng.nextInt() & 0xFFFFF) * max >> 20;
	}
}

/*
 * General.java
 * Character data for the Sangoku MIDlet.
 */
