<?xml version="1.0" encoding="UTF-8"?>
<?name Matsal, specialkost?>
<?description Specialkosten vid varje måltid?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Specialkost</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="Restaurant/Meals/Meal">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(../../@name, ', ', @name)"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Stays/Stay/Clubs/Club/Teams/Team/SpecialFoods/SpecialFood"/>
				<xsl:with-param name="cols" select="'^Stay/dinnerTime ^Club/name ^Team/name name persons'"/>
				<xsl:with-param name="widths" select="'1 3 3 4 1'"/>
				<xsl:with-param name="heads">Tid|Klubb|Lag|Specialkost|Personer</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Stays/Stay/Clubs/Club/Teams/Team/SpecialFoodPersons/SpecialFoodPerson"/>
				<xsl:with-param name="cols" select="'^Team/name personName altName allergy'"/>
				<xsl:with-param name="widths" select="'3 3 3 4'"/>
				<xsl:with-param name="heads">Lag|Namn|Alternativ|Allergi</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
