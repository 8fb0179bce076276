import java.io.DataInputStream;

public class Troop
{
	short id;
	String name;
	byte morale;
	byte formationRow;
	byte formation;
	byte[] ownerWeights = new byte[4];
	byte[] guards = new byte[4];
	byte[] flags = new byte[4];

	short commanderId;
	short power;

	short[] memberIds = new short[4];
	byte memberCount;

	General[] members = new General[4];

	boolean hasLeader;
	boolean hasSpecialMember;

	byte level;
	short strengthBonus;

	// Strength bonus added per member, indexed by the member's defense - 1.
	static byte[] soldierCosts = { 15, 20, 25, 30, 35, 45, 55, 70, 90, 120 };

	/**
	 * Same layout as General: four per-hero blocks, keeping only the one at heroId. Each block is
	 * three bytes, two shorts, then four byte triples. Read errors are swallowed.
	 */
	public Troop(DataInputStream stream, int heroId)
	{
		try
		{
			for (int i = 0; i < 4; i++)
			{
				this.memberIds[i] = -1;
				this.members[i] = null;
			}

			this.memberCount = 0;
			this.hasLeader = false;
			this.hasSpecialMember = false;

			this.id = stream.readShort();
			this.name = stream.readUTF();

			for (int i1 = 0; i1 < 4; i1++)
			{
				if (i1 == heroId)
				{
					this.morale = stream.readByte();
					this.formationRow = stream.readByte();
					this.formation = stream.readByte();
					this.commanderId = stream.readShort();
					this.power = stream.readShort();

					for (int i = 0; i < 4; i++)
					{
						this.ownerWeights[i] = stream.readByte();
						this.guards[i] = stream.readByte();
						this.flags[i] = stream.readByte();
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

			// A morale of -1 in the record marks a troop with no leader.
			if (this.morale != -1)
			{
				this.hasLeader = true;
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
		int bestDefense = 99;
		int targetIndex = -1;

		for (int i = 0; i < 4; i++)
		{
			if ((this.memberIds[i] != -1) && (!this.members[i].wounded) && (!this.members[i].defeated) && (bestDefense > this.members[i].attack))
			{
				bestDefense = this.members[i].attack;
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

			if (general.hasSkill)
			{
				this.hasSpecialMember = true;
			}
		}

		updateLeader();
	}

	public void removeMember(int slot)
	{
		if (this.memberCount > 0)
		{
			if (this.members[slot].hasSkill)
			{
				this.hasSpecialMember = false;

				for (int i = 0; i < 4; i++)
				{
					if ((i != slot) && (this.memberIds[i] != -1) && (this.members[i].hasSkill))
					{
						this.hasSpecialMember = true;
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

	public void updateLeader()
	{
		if (this.members[0] != null)
		{
			// Troop formation follows the first member's formation slot, or 0 when the troop is
			// empty.
			this.formation = this.members[0].formationSlot;
		}
		else
		{
			this.formation = 0;
		}
	}

	/**
	 * Adds each member's cost, which needs defense from 1 to 10, and caps the total at 1000. Level
	 * counts the hundreds passed: 100 plus defenses 3 and 5 (25+35) gives 160, level 2.
	 */
	public void recalculatePower()
	{
		for (int i = 0; i < 4; i++)
		{
			if (this.memberIds[i] != -1)
			{
				this.strengthBonus = (short)(this.strengthBonus + soldierCosts[(this.members[i].defense - 1)]);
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
