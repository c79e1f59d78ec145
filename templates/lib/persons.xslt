<?xml version="1.0" encoding="UTF-8"?>
<!-- The shared part of clubForm_persons.xslt and its variants, which import this and set its variables -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="plain.xslt"/>

	<!-- clubForm_persons_matchnumber imports this template and adds the players' numbers -->
	<xsl:variable name="numbers" select="false()"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="$clubs/Teams/Team">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(../../@name, ', ', @name, ' (', @categoryName, ')')"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:choose>
				<xsl:when test="$numbers">
					<xsl:call-template name="table">
						<xsl:with-param name="rows" select="Players/Player"/>
						<xsl:with-param name="cols" select="'shirtNbr name birthDate'"/>
						<xsl:with-param name="widths" select="'1 6 2'"/>
						<xsl:with-param name="heads">Nr|Spelare|Född</xsl:with-param>
					</xsl:call-template>
				</xsl:when>
				<xsl:otherwise>
					<xsl:call-template name="table">
						<xsl:with-param name="rows" select="Players/Player"/>
						<xsl:with-param name="cols" select="'name birthDate'"/>
						<xsl:with-param name="widths" select="'6 2'"/>
						<xsl:with-param name="heads">Spelare|Född</xsl:with-param>
					</xsl:call-template>
				</xsl:otherwise>
			</xsl:choose>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Admins/Admin"/>
				<xsl:with-param name="cols" select="'name role phone'"/>
				<xsl:with-param name="widths" select="'5 2 3'"/>
				<xsl:with-param name="heads">Ledare|Roll|Telefon</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
