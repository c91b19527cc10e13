/*
 * Holds the collision shapes and per-move state for sweeping a box through the map, plus the swept
 * box test and two responses. collideMapAABB bounds the whole move, widens it by the state's
 * radius and passes it with the state to the map set through setCollisionMap. collideAABBvsAABB,
 * collideMapHandle and collideAABBReliableFallback all read and write that same CollisionState,
 * whose adjustedPos and adjustedVel carry the result. The map reference is static and shared by
 * every caller, so it must be set before any query.
 */
package com.quaratia.antiflux.util;

import com.quaratia.antiflux.engine.GLUtil;
import com.quaratia.antiflux.engine.GLVector;
import com.quaratia.antiflux.game.GameMap;

public class Collision {
    public static final float COLLIS_EPS = 1e-4f;

    public static class CollisionAABB {
        /**
         * getWidth compares collisionType to this value with ==, so any other value is treated as
         * a sphere.
         */
        public static final int COLLISION_AABB = 1 | 2 | 4 | 8 | 16;

        public GLVector min = new GLVector();
        public GLVector max = new GLVector();

        /**
         * Returns a shifted copy and leaves this box unchanged.
         */
        public CollisionAABB displace(float x, float y) {
            CollisionAABB newAABB = new CollisionAABB();
            newAABB.min.copy(min).add(x, y, 0.0f);
            newAABB.max.copy(max).add(x, y, 0.0f);
            return newAABB;
        }
    }

    public static class CollisionSphere {
        public static final int COLLISION_SPHERE = 32;

        public GLVector center = new GLVector();
        public float radius = 0.0f;

        /**
         * Unlike the box version, this moves the sphere in place.
         */
        public void displace(float x, float y) {
            center.add(x, y, 0.0f);
        }
    }

    /**
     * Per-move state: from and to are the start and predicted end, displacement is to minus from,
     * t is the step length, radius widens the map query, and adjustedPos and adjustedVel receive
     * the result.
     */
    public static class CollisionState {
        public boolean solidOnly;
        public float radius;
    
        public GLVector adjustedPos = new GLVector();
        public GLVector adjustedVel = new GLVector();
        public GLVector from = new GLVector();
        public GLVector to = new GLVector();
        public GLVector vel = new GLVector();
        public float t;
        public GLVector displacement = new GLVector();

        public int collisionType = CollisionAABB.COLLISION_AABB;

        public CollisionAABB collisionAABB = new CollisionAABB();
        public CollisionSphere collisionSphere = new CollisionSphere();

        public boolean collidedGround = false;
        public boolean collidedSomething = false;

        public CollisionState() {
            reset();
        }

        /**
         * Leaves displacement, collisionType and both shapes untouched; callers set those per
         * move.
         */
        public void reset() {
            t = 0.0f;
            adjustedPos.reset();
            adjustedVel.reset();
            from.reset();
            to.reset();
            vel.reset();
            radius = 1.5f;
            solidOnly = true;
            collidedGround = false;
            collidedSomething = false;
        }

        /**
         * For a sphere this returns the radius, not the diameter.
         */
        public float getWidth() {
            if (collisionType == CollisionAABB.COLLISION_AABB) return collisionAABB.max.x - collisionAABB.min.x;
            else return collisionSphere.radius;
        }
    }

    static GameMap map = null;

    static public void setCollisionMap(GameMap map_) {
        map = map_;
    }

    /**
     * Traced with from (0,0), to (2,-1) and radius 1.64: the query box is min (-1.64,-2.64), max
     * (3.64,1.64).
     */
    static public void collideMapAABB(CollisionState c) {
        GLVector min = new GLVector(c.from).min(c.to);
        GLVector max = new GLVector(c.from).max(c.to);

        min.subtract(c.radius);
        max.add(c.radius);

        GLUtil._assert(map != null);

        map.collideAABB(min, max, c);
    }

    /**
     * Removes the velocity part along the contact normal, so with vel (3,-4) and normal (0,1),
     * adjustedVel is (3,0). Position then moves contactDist of the displacement, slides for the
     * remaining t·(1-contactDist) at the new velocity, and steps COLLIS_EPS off the surface.
     */
    static public void collideMapHandle(CollisionState c, GLVector contactNormal, float contactDist) {

        float nv = GLVector.dot(c.vel, contactNormal);
        GLVector contactAdjust = new GLVector(contactNormal).multiply(nv);
        c.adjustedVel.copy(c.vel).subtract(contactAdjust);

        GLUtil._assert(contactDist >= 0.0f && contactDist <= 1.0f);

        contactAdjust.copy(c.displacement).multiply(contactDist);
        c.adjustedPos.copy(c.from).add(contactAdjust);
        contactAdjust.copy(c.adjustedVel).multiply(c.t * (1.0f - contactDist));
        c.adjustedPos.add(contactAdjust);
        contactAdjust.copy(contactNormal).multiply(COLLIS_EPS);
        c.adjustedPos.add(contactAdjust);

        c.collidedGround = false;

        // A y component above 0.7 counts as floor. A contactDist of 1 is the no-hit result of
        // collideAABBvsAABB, so collidedSomething is cleared again.
        if (contactNormal.y > 0.7f) c.collidedGround = true;
        c.collidedSomething = true;
        if (contactDist >= 1.0f) {
            c.collidedSomething = false;
        }
    }

    /**
     * Comparisons are strict, so boxes that only touch along an edge count as overlapping.
     */
    static public boolean collideAABBOverlaps(CollisionAABB s, CollisionAABB t) {
        if (s.max.x < t.min.x || s.min.x > t.max.x || s.max.y < t.min.y || s.min.y > t.max.y) {
            return false;
        } else {
            return true;
        }
    }

    // Swept AABB test; returns the fraction of the displacement at first contact (1 if none)
    static public float collideAABBvsAABB(CollisionState c, CollisionAABB t, GLVector contactNormal) {
        CollisionAABB s = c.collisionAABB;

        // Entry and exit gaps depend on the direction of motion; a zero component takes the else
        // branch.
        float invEntryX, invExitX;
        if (c.displacement.x > 0.0f) {
            invEntryX = t.min.x - s.max.x;
            invExitX = t.max.x - s.min.x;
        } else {
            invEntryX = t.max.x - s.min.x;
            invExitX = t.min.x - s.max.x;
        }

        float invEntryY, invExitY;
        if (c.displacement.y > 0.0f) {
            invEntryY = t.min.y - s.max.y;
            invExitY = t.max.y - s.min.y;
        } else {
            invEntryY = t.max.y - s.min.y;
            invExitY = t.min.y - s.max.y;
        }

        // An axis with no motion keeps these extremes and never limits the contact time.
        float entryX = -Float.MAX_VALUE, entryY = -Float.MAX_VALUE;
        float exitX = Float.MAX_VALUE, exitY = Float.MAX_VALUE;

        if (c.displacement.x != 0.0f) {
            entryX = invEntryX / c.displacement.x;
            exitX = invExitX / c.displacement.x;
        }

        if (c.displacement.y != 0.0f) {
            entryY = invEntryY / c.displacement.y;
            exitY = invExitY / c.displacement.y;
        }

        // A hit past 1 falls after this step. In x, a box spanning 0..1 moving 0.5 toward a tile
        // at 2..3 gets entryX 2 and is ignored; moving 2, it gets entryX 0.5.
        if (entryY > 1.0f) entryY = -Float.MAX_VALUE;
        if (entryX > 1.0f) entryX = -Float.MAX_VALUE;
        float entryTime = Math.max(entryX, entryY);
        float exitTime = Math.min(exitX, exitY);
        contactNormal.reset();

        // No hit when both entries are negative, when entry comes after exit, or when an axis with
        // negative entry is already apart. Otherwise entryTime is at least one non-negative entry
        // capped at 1, which meets collideMapHandle's assertion.
        if (entryX < 0.0f && entryY < 0.0f) {
            entryTime = 1.0f;
        } else if (entryTime > exitTime) {
            entryTime = 1.0f;
        } else if (entryX < 0.0f && (s.max.x < t.min.x || s.min.x > t.max.x)) {
            entryTime = 1.0f;
        } else if (entryY < 0.0f && (s.max.y < t.min.y || s.min.y > t.max.y)) {
            entryTime = 1.0f;
        } else {
            // Ties go to the Y branch.
            if (entryX > entryY) {
                // X axis collision
                if (invEntryX < 0.0f) {
                    contactNormal.x = 1.0f;
                    contactNormal.y = 0.0f;
                } else {
                    contactNormal.x = -1.0f;
                    contactNormal.y = 0.0f;
                }
            } else {
                // Y axis collision
                contactNormal.x = 0.0f;
                if (invEntryY < 0.0f) {
                    contactNormal.y = 1.0f;
                } else {
                    contactNormal.y = -1.0f;
                }
            }
        }
        return entryTime;
    }

    /**
     * Runs when the box at adjustedPos still overlaps the tile: the move is undone, and if even
     * the start box overlaps, it is nudged 0.2 against the displacement, or 0.2 down when the
     * normalized displacement is shorter than 0.5.
     */
    static public void collideAABBReliableFallback(CollisionState c, CollisionAABB tileAABB) {
        CollisionAABB s = c.collisionAABB.displace(c.adjustedPos.x - c.from.x, c.adjustedPos.y - c.from.y);
        final CollisionAABB t = tileAABB;

        if (collideAABBOverlaps(s, t)) {
            c.adjustedPos.copy(c.from);
            if (collideAABBOverlaps(c.collisionAABB.displace(0.0f, 0.0f), t)) {
                GLVector dr = new GLVector(c.displacement).normalize();

                if (dr.length() < 0.5) {
                    dr = new GLVector(0.0f, 1.0f, 0.0f);
                }
                dr.multiply(-0.2f);
                c.adjustedPos.add(dr);
            }

            // Gaps use s, the box at the adjustedPos from before the reset. Per axis the smaller
            // gap sets the correction sign: s.max.x 5.1 against t.min.x 5.0 gives -0.1, beating
            // 1.9, so vel.x is clamped to 0 or less.
            float dist[] = {0.0f, 0.0f, 0.0f, 0.0f};

            dist[0] = t.min.x - s.max.x;
            dist[1] = t.max.x - s.min.x;
            dist[2] = t.min.y - s.max.y;
            dist[3] = t.max.y - s.min.y;

            float correctionX = dist[(Math.abs(dist[0]) < Math.abs(dist[1])) ? 0 : 1];
            float correctionY = dist[(Math.abs(dist[2]) < Math.abs(dist[3])) ? 2 : 3];

            c.adjustedVel.copy(c.vel);
            if (correctionX < 0.0f) {
                c.adjustedVel.x = Math.min(c.adjustedVel.x, 0.0f);
            }
            if (correctionX > 0.0f) {
                c.adjustedVel.x = Math.max(c.adjustedVel.x, 0.0f);
            }
            if (correctionY < 0.0f) {
                c.adjustedVel.y = Math.min(c.adjustedVel.y, 0.0f);
            }
            if (correctionY > 0.0f) {
                c.adjustedVel.y = Math.max(c.adjustedVel.y, 0.0f);
            }

            // Ground contact is cleared even when the tile is below the box.
            c.collidedGround = false;
            c.collidedSomething = true;
        }
    }
}
