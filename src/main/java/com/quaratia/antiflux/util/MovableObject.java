/*
 * Integrates a body with acceleration, gravity and exponential damping each step, then moves it
 * through the map or straight to the predicted spot. Forces from applyForce build up in acc and
 * are cleared at the end of each step; impulses change velocity at once. After a step whose
 * collision touched something, damping switches from dampAir to dampWall.
 */
package com.quaratia.antiflux.util;

import com.quaratia.antiflux.engine.GLVector;

public class MovableObject {
    public GLVector pos = new GLVector(58.25f, 37.85f, 0.0f);
    public GLVector vel = new GLVector();
    public GLVector acc = new GLVector();
    public float gravity = -18.0f;
    public GLVector dampAir = new GLVector(0.35f,0.2f,0.0f);
    public GLVector dampWall = new GLVector(5.0f,0.2f,0.0f);
    public float dampScaleX = 1.0f;
    public float dampScaleY = 1.0f;

    public float width = 0.8f;
    public float height = 1.2f;

    protected GLVector force=new GLVector();

    public boolean collideMapEnabled = true;
    public boolean dampWallOverride = false;

    public boolean noGravity = false;

    private GLVector predictedPos = new GLVector();
    private GLVector dampTotal = new GLVector();
    protected Collision.CollisionState collisionState = new Collision.CollisionState();

    public GLVector lastPos=new GLVector();

    public void step(float t){
        lastPos.copy(pos);

        vel.scaledAdd(t,acc);
        if(!noGravity){
            vel.y += gravity * t;
        }

        // collidedSomething comes from the previous step's collision.
        if(!collisionState.collidedSomething && !dampWallOverride){
            dampTotal.copy(dampAir);
        }else{
            dampTotal.copy(dampWall);
        }

        // Exact decay over the step: dampAir.x 0.35 at t 0.1 scales vel.x by exp(-0.035) ≈ 0.966.
        if(dampTotal.x>0.0f)vel.x*=(float)Math.exp(-dampTotal.x*dampScaleX*t);
        if(dampTotal.y>0.0f)vel.y*=(float)Math.exp(-dampTotal.y*dampScaleY*t);

        predictedPos.copy(pos).scaledAdd(t,vel);

        // With map collision off the object moves freely, touching nothing.
        if(collideMapEnabled){
            collide(t);
        }else{
            collisionState.reset();
            pos.copy(predictedPos);
        }

        acc.reset();
    }

    public void applyForce(GLVector dir, float amount){
        force.copy(dir).multiply(amount);
        acc.add(force);
    }

    public void applyImpulse(GLVector dir, float amount){
        vel.add(new GLVector(dir).multiply(amount));
    }

    private void collide(float t){
        collisionState.reset();

        collisionState.t=t;
        collisionState.adjustedPos.reset();
        collisionState.adjustedVel.reset();
        collisionState.from.copy(pos);
        collisionState.to.copy(predictedPos);
        collisionState.vel.copy(vel);
        collisionState.displacement.copy(predictedPos).subtract(pos);
        // A 0.8 by 1.2 body gets sqrt(0.64+1.44)+0.2 ≈ 1.64, widening the map query around the
        // move.
        collisionState.radius = (float)Math.sqrt(width*width + height*height) + 0.2f;

        // The box is centred on pos at the start of the move.
        collisionState.collisionAABB.min.set( -width*0.5f, -height*0.5f, 0.0f).add(pos);
        collisionState.collisionAABB.max.set( width*0.5f,  height*0.5f, 0.0f).add(pos);

        Collision.collideMapAABB(collisionState);

        // Both values start at zero after reset, so the result depends on the map query filling
        // them.
        pos.copy(collisionState.adjustedPos);
        vel.copy(collisionState.adjustedVel);
    }
}
