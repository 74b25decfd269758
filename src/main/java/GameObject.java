/**
 * Holds an animated object that may also be a moving circle inside a bounded field, using
 * positions in 8-bit fixed point (pixel << 8). Animation goes through the shared sequences table:
 * action picks an animation, frame and frameTick step through it, and draw hands them to the
 * Animation. Physics types 2, 4 and 7 advance in phases chosen by the static state, which every
 * object reads: 0 eases speed, 1 clears hit data and builds the per-step velocity, 2 moves, and 3
 * resolves the earliest hit. Between phases 1 and 2, handleWalls and collideWithPartner record the
 * earliest hit in hitTime, hitType and partner.
 */
public final class GameObject
{
	public int posX;
	public int posY;
	/**
	 * Bit 0x20000 skips both update and draw; bit 0x40000, set by halt, skips update only.
	 */
	public int flags;
	public static Animation[] sequences;
	public int sequenceIndex;
	public short action;
	public short frame;
	/**
	 * A negative value freezes animation and makes draw(int, int) use action or frame instead.
	 */
	public short frameTick;
	public byte type;
	/**
	 * Shared phase index read by updateState for every object.
	 */
	public static int state;
	/**
	 * Unit direction scaled to length 256 by setVelocity.
	 */
	public int dirX;
	public int dirY;
	public int speedX;
	public int speedY;
	public int speed;
	public int targetSpeed;
	public int minSpeed;
	public int maxSpeed;
	public int accel;
	public int radius;
	/**
	 * Earliest hit found this step, in the same time units passed to the tests; Integer.MAX_VALUE
	 * means none.
	 */
	public int hitTime;
	/**
	 * 0 means no hit, 1 a wall crossed along x, 2 a wall crossed along y, 3 another object.
	 */
	public int hitType;
	public GameObject partner;
	/**
	 * Set to -1 by resolveCollision as a marker; move turns it into 0 and then adds the length
	 * travelled.
	 */
	public int distance;
	public boolean recovering;
	
	/**
	 * Contact offset used in the last recorded hit; type 7 uses offsets of plus or minus 3 << 10.
	 */
	public int offsetX;
	public int offsetY;
	
	public GameObject()
	{
		action = -1;
		// A sequence index of -1 makes advanceFrame and drawAtPosition do nothing.
		sequenceIndex = -1;
	}
	
	public GameObject(int sequenceIndex, int x, int y, int flags)
	{
		action = -1;
		posX = x << 8;
		posY = y << 8;
		this.sequenceIndex = sequenceIndex;
		this.flags = flags;
	}

	/**
	 * data[0] is the starting action; physics types also read radius in pixels from data[1] and
	 * the speed clamps from data[2] and data[3].
	 */
	public GameObject(int type, int[] data, int sequenceIndex, int x, int y, int flags)
	{
		this(sequenceIndex, x, y, flags);
		this.type = (byte)type;
		if (this.type != 0)
			setAction(data[0]);
		if (this.type == 2 || this.type == 4 || this.type == 7)
		{
			radius = data[1] << 8;
			minSpeed = data[2];
			maxSpeed = data[3];
		}
	}
	
	public final void update()
	{
		updateTimed(0);
	}
	
	public final void updateTimed(int time)
	{
		if ((flags & 0x20000) != 0)
			return;
		if ((flags & 0x40000) != 0)
			return;
		if (type == 1)
		{
			advanceFrame();
			return;
		}
		if (type == 2 || type == 4 || type == 7)
		{
			updateState(time);
			return;
		}
	}

	public final void draw()
	{
		if ((flags & 0x20000) != 0)
			return;
		if (type == 1 || type == 2 || type == 4 || type == 7)
		{
			drawAtPosition();
			return;
		}
	}
	
	public final boolean changeAction(int newAction)
	{
		if (newAction < 0)
		{
			action = -1;
			return false;
		}
		if (action == newAction)
		{
			advanceFrame();
			return false;
		}
		setAction(newAction);
		return true;
	}
	
	public final void setAction(int newAction)
	{
		// Keeps frame and tick when the action is unchanged, so repeated calls don't restart the
		// animation.
		if (newAction == action)
			return;
		action = (short)newAction;
		frame = 0;
		frameTick = 0;
	}
	
	public final void resetFrame()
	{
		frame = 0;
		frameTick = 0;
	}
	
	public final boolean isAnimationEnd()
	{
		if (frame != sequences[sequenceIndex].getFrameCount(action) - 1)
			return false;

		int duration;
		if ((duration = sequences[sequenceIndex].getFrameDuration(action, frame)) != 0 && frameTick != duration - 1)
			return false;

		return true;
	}
	
	public final void draw(int x, int y)
	{
		if (frameTick >= 0)
		{
			sequences[sequenceIndex].drawActionFrame(action, frame, x, y, flags & ~0x10000);
			return;
		}
		else if (action >= 0)
		{
			sequences[sequenceIndex].drawAction(action, x, y, flags & ~0x10000);
			return;
		}
		else if (frame >= 0)
		{
			sequences[sequenceIndex].drawImage(frame, x, y, flags & ~0x10000);
			return;
		}
	}
	
	private void drawAtPosition()
	{
		if (sequenceIndex == -1)
			return;
		draw(posX >> 8, posY >> 8);
	}
	
	private void advanceFrame()
	{
		if (sequenceIndex == -1)
			return;
		if (frameTick < 0)
			return;
		int duration;
		if ((duration = sequences[sequenceIndex].getFrameDuration(action, frame)) == 0)
			return;
		frameTick++;
		if (duration <= frameTick)
		{
			frameTick = 0;
			frame++;
			if (frame >= sequences[sequenceIndex].getFrameCount(action))
				frame = 0;
		}
	}
	
	public final void setVelocity(int dx, int dy)
	{
		dirX = dx;
		dirY = dy;
		int len;
		if ((len = Physics.sqrt(dx * dx + dy * dy)) != 0)
		{
			dirX = (dirX << 8) / len;
			dirY = (dirY << 8) / len;
		}
		else
		{
			dirX = 0;
			speed = dirY = 0;
		}
	}

	private void halt()
	{
		flags |= 0x40000;
		speedY = speedX = 0;
	}
	
	/* returns the scaled time until this object hits obj, or Integer.MAX_VALUE if it does not */
	private int testCollision(GameObject obj, int ofsX, int ofsY, int objOfsX, int objOfsY, int time)
	{
		// Broad-phase box test first, then a circle sweep along the relative velocity; a hit time
		// is stored only if it is earlier than hitTime.
		if (obj.speedX == 0 && obj.speedY == 0 && speedX == 0 && speedY == 0)
			return Integer.MAX_VALUE;
		
		int posX1 = posX + ofsX;
		int posY1 = posY + ofsY;
		int posX2 = obj.posX + objOfsX;
		int posY2 = obj.posY + objOfsY;

		int maxX1 = (speedX > 0) ? (posX1 + speedX) : posX1;
		int maxY1 = (speedY > 0) ? (posY1 + speedY) : posY1;
		int minX1 = (speedX > 0) ? posX1 : (posX1 + speedX);
		int minY1 = (speedY > 0) ? posY1 : (posY1 + speedY);
		int rad = radius;
		
		int maxX2 = (obj.speedX > 0) ? (posX2 + obj.speedX) : posX2;
		int maxY2 = (obj.speedY > 0) ? (posY2 + obj.speedY) : posY2;
		int minX2 = (obj.speedX > 0) ? posX2 : (posX2 + obj.speedX);
		int minY2 = (obj.speedY > 0) ? posY2 : (posY2 + obj.speedY);
		int objRad = obj.radius;
		
		if (maxX1 + rad < minX2 - objRad || maxX2 + objRad < minX1 - rad ||
			maxY1 + rad < minY2 - objRad || maxY2 + objRad < minY1 - rad)
			return Integer.MAX_VALUE;

		posX2 -= posX1;
		posY2 -= posY1;

		posX1 = speedX - obj.speedX;
		posY1 = speedY - obj.speedY;
		
		int len;
		if ((len = Physics.sqrt(posX1 * posX1 + posY1 * posY1)) != 0)
		{
			posX1 <<= 8;
			posX1 /= len;
			posY1 <<= 8;
			posY1 /= len;
		}
		else
		{
			posX1 = posY1 = 0;
		}
		
		// Projection of the separation onto the unit relative motion; zero or less means the
		// objects are not closing.
		if ((minX1 = posX2 * posX1 + posY2 * posY1 >> 8) <= 0)
			return Integer.MAX_VALUE;
		
		// Squared distance from the line of motion, compared below against the squared sum of
		// radii, all divided by 256.
		minY1 = (posX2 * posX2 >> 8) + (posY2 * posY2 >> 8) - (minX1 * minX1 >> 8);
		minX2 = ((rad + objRad) * (rad + objRad)) >> 8;

		if (minY1 > minX2)
			return Integer.MAX_VALUE;
		
		// Distance travelled until the circles touch; beyond len they don't meet this step.
		if ((minX2 = minX1 - Physics.sqrt(minX2 - minY1 << 8)) > len)
			return Integer.MAX_VALUE;
		
		// Fraction of the step in 0..256: entry 128 with len 512 gives 64, and with time 1000 the
		// hit time is 64 * 1000 >> 8 = 250.
		if ((len = ((minX2 << 8) / len) > 0 ? (minX2 << 8) / len : 0) < 256)
			minX2 = (len > 0) ? len : 0;
		else
			minX2 = 256;
		
		if ((minX2 = minX2 * time >> 8) < hitTime)
		{
			hitTime = minX2;
			hitType = 3;
			partner = obj;
			offsetX = ofsX;
			offsetY = ofsY;
			partner.offsetX = objOfsX;
			partner.offsetY = objOfsY;
		}
		return minX2;
	}
	
	/* returns the scaled time until this object hits the given wall, or Integer.MAX_VALUE if it does not */
	private int testWallCollision(int x, int y, int endX, int endY, int ofsX, int ofsY, boolean swappedCoords, int time)
	{
		// Tests one edge of the field; vertical edges record hitType 1, horizontal ones hitType 2.
		if (speed == 0)
			return Integer.MAX_VALUE;

		int posX1 = posX + ofsX;
		int posY1 = posY + ofsY;
		
		int maxX1 = (speedX > 0) ? (posX1 + speedX) : posX1;
		int maxY1 = (speedY > 0) ? (posY1 + speedY) : posY1;
		int minX1 = (speedX > 0) ? posX1 : (posX1 + speedX);
		int minY1 = (speedY > 0) ? posY1 : (posY1 + speedY);
		int rad = radius;

		if ((!swappedCoords && y < endY && minX1 - rad > ((x > endX) ? x : endX)) || 
			(!swappedCoords && y > endY && maxX1 + rad < ((x > endX) ? endX : x)) ||
			( swappedCoords && x < endX && maxY1 + rad < ((y > endY) ? endY : y)) ||
		    ( swappedCoords && x > endX && minY1 - rad > ((y > endY) ? y : endY)))
			return Integer.MAX_VALUE;
		
		boolean flip;
		int sp;
		int pos;
		int otherPos;
		
		if (swappedCoords)
		{
			sp = speedY;
			pos = posY1;
			otherPos = y;
			flip = endY < x;
		}
		else
		{
			sp = speedX;
			pos = posX1;
			otherPos = x;
			flip = endY >= y;
		}

		// Flipping makes motion toward the wall positive, so sp <= 0 means moving away.
		if (flip) sp *= -1;
		
		if (sp <= 0)
			return Integer.MAX_VALUE;

		int ofs;
		if (flip)
			ofs = -(otherPos - pos) - rad;
		else
			ofs = otherPos - pos - rad;
		
		if (sp < ofs)
			return Integer.MAX_VALUE;
		
		// Same 0..256 fraction as testCollision: gap 256 and sp 1024 give 64 before scaling by
		// time.
		if ((ofs = (((ofs << 8) / sp) > 0) ? ((ofs << 8) / sp) : 0) < 256)
			otherPos = (ofs > 0) ? ofs : 0;
		else
			otherPos = 256;
		
		if ((otherPos = otherPos * time >> 8) < hitTime)
		{
			hitTime = otherPos;
			hitType = swappedCoords ? 2 : 1;
			offsetX = ofsX;
			offsetY = ofsY;
		}
		return otherPos;
	}
	
	public final void handleWalls(int ofsX, int ofsY, int time)
	{
		// Type 2 inside or crossing the x-range bounds[4]..bounds[5] is tested against
		// Physics.corner placed at the nearer of those x values and the nearer y edge.
		if (type == 2 && ((posX > Physics.bounds[4] && posX < Physics.bounds[5]) || (posX < Physics.bounds[4] && posX + speedX > Physics.bounds[4]) || (posX > Physics.bounds[5] && posX + speedX < Physics.bounds[5])))
		{
			int midY = Physics.bounds[2] + (Physics.bounds[3] - Physics.bounds[2] >> 1);
			int midX = Physics.bounds[0] + (Physics.bounds[1] - Physics.bounds[0] >> 1);
			
			Physics.corner.posX = (posX > midX) ? Physics.bounds[5] : Physics.bounds[4];
			Physics.corner.posY = (posY > midY) ? Physics.bounds[3] : Physics.bounds[2];

			int cornerTime;
			// A corner hit, or ending the step still inside that x-range, skips the four edge
			// tests.
			if ((cornerTime = testCollision(Physics.corner, ofsX, ofsY, 0, 0, time)) != Integer.MAX_VALUE || (cornerTime == Integer.MAX_VALUE && (posX + speedX < Physics.bounds[5] && posX + speedX > Physics.bounds[4])))
				return;
		}
		testWallCollision(Physics.bounds[0], Physics.bounds[2], Physics.bounds[0], Physics.bounds[3], ofsX, ofsY,  false, time);
		testWallCollision(Physics.bounds[1], Physics.bounds[3], Physics.bounds[1], Physics.bounds[2], ofsX, ofsY,  false, time);
		testWallCollision(Physics.bounds[0], Physics.bounds[3], Physics.bounds[1], Physics.bounds[3], ofsX, ofsY,  true, time);
		testWallCollision(Physics.bounds[1], Physics.bounds[2], Physics.bounds[0], Physics.bounds[2], ofsX, ofsY,  true, time);
	}

	/* get the collision time to another object */
	public final int collideWithPartner(int time, GameObject other)
	{
		// Type 7 is tested as two circles 3 << 10 to either side, so either one can record the
		// hit.
		if (type == 7)
		{
			testCollision(other, 3 << 10, 0, 0, 0, time);
			testCollision(other, -3 << 10, 0, 0, 0, time);
		}
		else if (other.type == 7)
		{
			testCollision(other, 0, 0, 3 << 10, 0, time);
			testCollision(other, 0, 0, -3 << 10, 0, time);
		}
		else
			testCollision(other, 0, 0, 0, 0, time);
		
		// Returns the earliest hit time recorded so far, not only from this call.
		return hitTime;
	}
	
	private void updateSpeed()
	{
		if (accel != 0 && speed != 0)
		{
			int step;
			
			// Step grows with the remaining gap and takes the sign of accel: gap 500 and accel 64
			// give (500 + 256) * 64 >> 8 = 189.
			step = (targetSpeed - speed >= 0) ? (targetSpeed - speed) : -(targetSpeed - speed);
			step = (step + 256) * accel >> 8;
			speed += step;
			// Reaching the target while accelerating switches to Physics.deceleration toward 0.
			if (accel > 0 && speed >= targetSpeed)
			{
				accel = Physics.deceleration;
				targetSpeed = 0;
			}
		}
		// Clamps speed into minSpeed..maxSpeed.
		speed = (((speed > minSpeed) ? speed : minSpeed) < maxSpeed) ? ((speed > minSpeed) ? speed : minSpeed) : maxSpeed;
	}
	
	private void updateVelocity(int time)
	{
		int x, y;
		x = speed * dirX;
		y = speed * dirY;
		x >>= 8;
		y >>= 8;
    	// Integer division: any time below 71 gives zero velocity. Speed 512, dirX 256 and time
    	// 710 give 512 * 10 >> 8 = 20.
    	x *= time / 71;
    	y *= time / 71;
		x >>= 8;
		y >>= 8;
		speedX = x;
		speedY = y;
	}
	
	private void move()
	{
		posX += speedX;
		posY += speedY;
		if (type == 4)
		{
			if ((!Physics.topView && speed == 0 && posY > 19712) || (Physics.topView && (posX - radius <= Physics.bounds[0] || posX + radius >= Physics.bounds[1] || posY - radius <= Physics.bounds[2] || (posY + radius >= Physics.bounds[3] && speed == 0))))
				flags = 0x20000;
		}
		if (type == 7)
			posX = (((posX > 3072) ? posX : 3072) < 29696) ? ((posX > 3072) ? posX : 3072) : 29696;

		if (recovering && distance == -1)
			distance = 0;
		
		distance += Physics.sqrt(speedX * speedX + speedY * speedY);
		// Recovery ends once the object has moved 256 units, one pixel, since the hit.
		if (recovering && distance >= 256)
			recovering = false;
	}
	
	private void resolveCollision(int time)
	{
		int hit;
		
		hit = hitType;
		
		if (type == 2)
		{
			// Wall hits reflect the matching direction component; object hits aim away from the
			// partner's contact point.
			if (hit == 1)
				dirX *= -1;
			else if (hit == 2)
				dirY *= -1;
			else if (hit == 3)
			{
				setVelocity(posX + offsetX - partner.posX - partner.offsetX, posY + offsetY - partner.posY - partner.offsetY);
				partner.halt();
			}
		}
		else if (type == 4)
		{
			int x, y, len, nX1, nY1, nX2, nY2, proj1, proj2, s, sX1, sX2, sY1, sY2;
			
			// Equal-mass exchange along the line of centres: the difference of normal speed
			// components s is moved from this object to the partner.
			x = partner.posX - posX;
			y = partner.posY - posY;
			len = Physics.sqrt(x * x + y * y);
			nX1 = (x << 8) / len;
			nY1 = (y << 8) / len;
			
			sX1 = dirX * speed >> 8;
			sY1 = dirY * speed >> 8;
			sX2 = partner.dirX * partner.speed >> 8;
			sY2 = partner.dirY * partner.speed >> 8;

			proj1 = sX1 * nX1 >> 8;
			proj1 += sY1 * nY1 >> 8;
			proj2 = sX2 * nX1 >> 8;
			proj2 += sY2 * nY1 >> 8;
			
			s = proj1 - proj2;
			nX2 = sX1 - (nX1 * s >> 8);
			nY2 = sY1 - (nY1 * s >> 8);
			sX2 = sX2 + (nX1 * s >> 8);
			sY2 = sY2 + (nY1 * s >> 8);
			
			setVelocity(nX2, nY2);
			partner.setVelocity(sX2, sY2);
			speed = Physics.sqrt(nX2 * nX2 + nY2 * nY2);
			partner.speed = Physics.sqrt(sX2 * sX2 + sY2 * sY2);

			partner.halt();
			
			if (!Physics.soundDisabled)
				Physics.playSound(0, 17);
		}
		// Both sides halt so neither moves again in this cycle.
		halt();
		if (!recovering)
		{
			recovering = true;
			distance = -1;
		}
		if (hit != 3 || partner.recovering)
			return;
		partner.recovering = true;
		partner.distance = -1;
	}
	
	private void updateState(int deltaTime)
	{
		if (state == 0)
			updateSpeed();
		else if (state == 1)
		{
			hitTime = Integer.MAX_VALUE;
			hitType = 0;
			updateVelocity(deltaTime);
		}
		else if (state == 2)
		{
			if (hitTime != Integer.MAX_VALUE)
				updateVelocity(hitTime);
			move();
		}
		else if (state == 3)
		{
			// A recorded hit is resolved; with no hit, an object with no hit time, or one whose
			// hit time equals the full step, is halted.
			if (hitType != 0 || hitTime == Integer.MAX_VALUE || hitTime == deltaTime)
			{
				if (hitType != 0)
					resolveCollision(deltaTime);
				else if (hitTime == Integer.MAX_VALUE || hitTime == deltaTime)
					halt();
			}
		}
	}
	

	public final void nextFrame()
	{
		advanceFrame();
	}

	/** Places the object at pixel (x, y), like the constructor. */
	public final void setPosition(int x, int y)
	{
		// Converts pixels to 8-bit fixed point, so setPosition(3, 4) stores 768 and 1024.
		posX = x << 8;
		posY = y << 8;
	}
}
