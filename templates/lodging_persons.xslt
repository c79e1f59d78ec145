<?xml version="1.0" encoding="UTF-8"?>
<?name Personer per boende?>
<?description Spelarna och ledarna som bor i varje boende?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="Lodging">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@name"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:for-each select="Stays/Stay/Clubs/Club/Teams/Team">
				<xsl:call-template name="heading">
					<xsl:with-param name="text" select="concat(../../@name, ', ', @name, ' (', @persons, ')')"/>
				</xsl:call-template>
				<xsl:call-template name="table">
					<xsl:with-param name="rows" select="Players/Player"/>
					<xsl:with-param name="cols" select="'shirtNbr name birthYear otherClub'"/>
					<xsl:with-param name="widths" select="'1 5 1 3'"/>
					<xsl:with-param name="heads">Nr|Spelare|Född|Annan klubb</xsl:with-param>
				</xsl:call-template>
				<xsl:call-template name="table">
					<xsl:with-param name="rows" select="TeamAdmins/Admin"/>
					<xsl:with-param name="cols" select="'name role phone'"/>
					<xsl:with-param name="widths" select="'5 2 3'"/>
					<xsl:with-param name="heads">Ledare|Roll|Telefon</xsl:with-param>
				</xsl:call-template>
			</xsl:for-each>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
