import java.io.DataInputStream;

public class Troop
{
	short id;
	String name;
	byte kind;
	byte garrisonSize;
	byte owner;
	byte[] routes = new byte[4];
	byte[] neighbors = new byte[4];
	byte[] routeKinds = new byte[4];

	short x;
	short y;

	short[] memberIds = new short[4];
	byte memberCount;

	General[] members = new General[4];

	boolean inPlay;
	boolean hasLord;

	byte level;
	short strengthBonus;

	// Strength bonus added per member, indexed by the member's intelligence - 1.
	static byte[] soldierCosts = { 15, 20, 25, 30, 35, 45, 55, 70, 90, 120 };

	/**
	 * Same layout as General: four per-chapter blocks, keeping only the one at chapter. Each block is
	 * three bytes, two shorts, then four byte triples. Read errors are swallowed.
	 */
	public Troop(DataInputStream stream, int chapter)
	{
		try
		{
			for (int i = 0; i < 4; i++)
			{
				this.memberIds[i] = -1;
				this.members[i] = null;
			}

			this.memberCount = 0;
			this.inPlay = false;
			this.hasLord = false;

			this.id = stream.readShort();
			this.name = stream.readUTF();

			for (int block = 0; block < 4; block++)
			{
				if (block == chapter)
				{
					this.kind = stream.readByte();
					this.garrisonSize = stream.readByte();
					this.owner = stream.readByte();
					this.x = stream.readShort();
					this.y = stream.readShort();

					for (int i = 0; i < 4; i++)
					{
						this.routes[i] = stream.readByte();
						this.neighbors[i] = stream.readByte();
						this.routeKinds[i] = stream.readByte();
					}

					continue;
				}

				stream.readByte();
				stream.readByte();
				stream.readByte();
				stream.readShort();
				stream.readShort();

				for (int i = 0; i < 4; i++)
				{
					stream.readByte();
					stream.readByte();
					stream.readByte();
				}
			}

			this.level = 1;
			this.strengthBonus = 100;

			// A kind of -1 in the record marks a town that is not in this chapter.
			if (this.kind != -1)
			{
				this.inPlay = true;
			}
		}
		catch (Exception ex)
		{
		}
	}

	public short getMemberId(int index)
	{
		return this.memberIds[index];
	}

	public General getMember(int index)
	{
		return this.members[index];
	}

	/**
	 * Returns the index of the usable member with the lowest attack, keeping the first on ties, or
	 * -1 when none is usable.
	 */
	public int findTargetMember()
	{
		int lowestAttack = 99;
		int targetIndex = -1;

		for (int i = 0; i < 4; i++)
		{
			if ((this.memberIds[i] != -1) && (!this.members[i].moved) && (!this.members[i].selected) && (lowestAttack > this.members[i].attack))
			{
				lowestAttack = this.members[i].attack;
				targetIndex = i;
			}
		}
		return targetIndex;
	}

	public void addMember(General general)
	{
		// Duplicate ids are ignored. An inactive general or a full troop is not added, but the
		// leader is refreshed either way.
		for (int i = 0; i < 4; i++)
			if (general.id == getMemberId(i))
				return;

		if ((this.memberCount < 4) && (general.active))
		{
			this.members[this.memberCount] = general;
			this.memberIds[this.memberCount] = this.members[this.memberCount].id;
			this.memberCount = (byte)(this.memberCount + 1);

			if (general.isLord)
			{
				this.hasLord = true;
			}
		}

		updateOwner();
	}

	public void removeMember(int slot)
	{
		if (this.memberCount > 0)
		{
			if (this.members[slot].isLord)
			{
				this.hasLord = false;

				for (int i = 0; i < 4; i++)
				{
					if ((i != slot) && (this.memberIds[i] != -1) && (this.members[i].isLord))
					{
						this.hasLord = true;
					}
				}
			}

			this.memberIds[slot] = -1;
			this.members[slot] = null;
			this.memberCount = (byte)(this.memberCount - 1);

			// One pass moves each member left into an empty slot before it, closing the hole left
			// by a single removal.
			for (int i = 0; i < 3; i++)
			{
				if ((this.memberIds[i] != -1) || (this.memberIds[(i + 1)] == -1))
					continue;

				this.memberIds[i] = this.memberIds[(i + 1)];
				this.memberIds[(i + 1)] = -1;
				this.members[i] = this.members[(i + 1)];
				this.members[(i + 1)] = null;
			}
		}
	}

	public void updateOwner()
	{
		if (this.members[0] != null)
		{
			// The owner follows the first member's side, or 0 when the town is
			// empty.
			this.owner = this.members[0].side;
		}
		else
		{
			this.owner = 0;
		}
	}

	/**
	 * Adds each member's cost, which needs intelligence from 1 to 10, and caps the total at 1000. Level
	 * counts the hundreds passed: 100 plus intelligence 3 and 5 (25+35) gives 160, level 2.
	 */
	public void recalculatePower()
	{
		for (int i = 0; i < 4; i++)
		{
			if (this.memberIds[i] != -1)
			{
				this.strengthBonus = (short)(this.strengthBonus + soldierCosts[(this.members[i].intelligence - 1)]);
			}
		}

		if (this.strengthBonus > 1000)
		{
			this.strengthBonus = 1000;
		}

		this.level = 1;

		for (int i = 0; i < 10; i++)
		{
			if (this.strengthBonus > i * 100)
			{
				this.level = (byte)(i + 1);
			}
		}
	}
}

/*
 * Troop.java
 * Troop data and soldier management for the Sangoku MIDlet.
 */
